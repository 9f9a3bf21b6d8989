/*
 * Watches asynchronous pre-login events and, for Floodgate connections that pass every earlier
 * check, asks AuthMe through a method resolved once by reflection to sign the named player in.
 * Before that call it reads whether the name is registered with AuthMe. After the call succeeds it
 * stores that flag in the shared PreJoinBypassLedger under the connection's UUID. applySettings
 * replaces the settings at runtime and re-arms the one-time failure warning.
 */
package com.dalvedex.floodpass;

import fr.xephi.authme.api.v3.AuthMeApi;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Skips the pre-join dialog AuthMe shows to Bedrock players.
 *
 * <p>This listener runs in {@link EventPriority#MONITOR} and calls
 * {@link AuthMeApi#forceLoginFromProxy(String)} to queue an AuthMe auto-login
 * for the joining player.</p>
 *
 * <p>The call is only placed when all of these hold:</p>
 * <ul>
 *   <li>the {@code bypass-prejoin-dialog} option is enabled,</li>
 *   <li>this AuthMe build provides {@code forceLoginFromProxy},</li>
 *   <li>the login has not been disallowed,</li>
 *   <li>the connection's unique id is a Floodgate id, and</li>
 *   <li>AuthMe's pre-join dialog is enabled.</li>
 * </ul>
 */
public final class PreJoinDialogBypass implements Listener {

    private final FloodPassPlugin plugin;
    private final AuthMePreJoinSettings authMeSettings;
    private final PreJoinBypassLedger ledger;
    /** {@link AuthMeApi#forceLoginFromProxy(String)}, or null if this AuthMe build lacks it. */
    private final Method forceLoginFromProxy;
    /**
     * Set by the first failed forceLoginFromProxy call, so only that failure is logged as a
     * warning; later failures stay silent until applySettings clears it.
     */
    private final AtomicBoolean warned = new AtomicBoolean();

    /**
     * Volatile so that a swap made through applySettings is seen by the asynchronous pre-login
     * handler.
     */
    private volatile Settings settings;

    PreJoinDialogBypass(
        FloodPassPlugin plugin,
        Settings settings,
        AuthMePreJoinSettings authMeSettings,
        PreJoinBypassLedger ledger
    ) {
        this.plugin = plugin;
        this.settings = settings;
        this.authMeSettings = authMeSettings;
        this.ledger = ledger;
        // Resolved reflectively so the plugin still loads on AuthMe builds without the method.
        this.forceLoginFromProxy = resolveMethod();
    }

    private static Method resolveMethod() {
        try {
            return AuthMeApi.class.getMethod("forceLoginFromProxy", String.class);
        } catch (NoSuchMethodException notSupported) {
            return null;
        }
    }

    /**
     * False when resolveMethod found no such method, in which case onAsyncPlayerPreLogin always
     * returns early.
     */
    boolean isAvailable() {
        return forceLoginFromProxy != null;
    }

    void applySettings(Settings newSettings) {
        this.settings = newSettings;
        this.warned.set(false);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        // The cheap local checks run first, so the Floodgate and AuthMe lookups are only reached
        // once the option, the method and an allowed result are confirmed.
        if (!settings.isBypassPreJoinDialog()) {
            return;
        }
        if (forceLoginFromProxy == null) {
            return;
        }
        // At MONITOR priority this runs after the other listeners, so this is the final login
        // result.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        if (!isFloodgateId(event.getUniqueId())) {
            return;
        }
        if (!authMeSettings.isPreJoinDialogEnabled()) {
            return;
        }

        // A boxed Boolean lets null stand for an unknown state when the lookup throws.
        Boolean wasRegistered = null;
        try {
            wasRegistered = AuthMeApi.getInstance().isRegistered(event.getName());
        } catch (Throwable error) {
            // Without a known registration state no ledger entry is recorded.
            debug("Could not read registration state for " + event.getName() + ": " + error);
        }

        // The ledger entry is written only after invoke returns normally, so a failed request
        // leaves no entry behind. A null registration state still requests the login but skips
        // recording.
        try {
            forceLoginFromProxy.invoke(AuthMeApi.getInstance(), event.getName());
            if (wasRegistered != null) {
                ledger.record(event.getUniqueId(), wasRegistered);
            }
            debug("Queued AuthMe auto-login for " + event.getName() + " to skip its pre-join dialog");
        } catch (Throwable error) {
            if (warned.compareAndSet(false, true)) {
                plugin.getLogger().warning(
                    "Could not bypass AuthMe's pre-join dialog for " + event.getName() + ": " + error
                );
            }
        }
    }

    /**
     * Any failure of the Floodgate lookup is logged and treated as a non-Floodgate id, so the
     * bypass is skipped rather than the event failing.
     */
    private boolean isFloodgateId(UUID uuid) {
        try {
            return FloodgateApi.getInstance().isFloodgateId(uuid);
        } catch (Throwable error) {
            plugin.getLogger().warning("Floodgate API lookup failed for " + uuid + ": " + error);
            return false;
        }
    }

    private void debug(String message) {
        // Reads the current settings on each call, so debug output follows the latest
        // applySettings.
        if (settings.isDebug()) {
            plugin.getLogger().info("[debug] " + message);
        }
    }
}
