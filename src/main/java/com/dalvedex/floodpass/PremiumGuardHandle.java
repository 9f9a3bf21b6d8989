/*
 * Lets owners swap settings on a running guard or remove it.
 */
package com.dalvedex.floodpass;

/**
 * Handle to a registered premium conflict guard.
 */
interface PremiumGuardHandle {

    void applySettings(Settings newSettings);

    void unregister();
}
