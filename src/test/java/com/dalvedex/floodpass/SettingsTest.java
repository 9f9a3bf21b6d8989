/*
 * Checks Settings.load on configurations built in memory: every absent option takes its default,
 * and the login delay and password length are clamped into their ranges.
 */
package com.dalvedex.floodpass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void missingOptionsTakeTheDefaults() {
        // An empty configuration, so each getter shows its default.
        Settings settings = Settings.load(new YamlConfiguration());
        assertEquals("en", settings.getLanguage());
        assertEquals(20, settings.getDelayTicks());
        assertEquals(32, settings.getPasswordLength());
        assertTrue(settings.isEnabled() && settings.isAutoRegister() && settings.isBypassNicknameCheck()
                && settings.isPremiumConflictGuard() && settings.isBypassPreJoinDialog());
        assertFalse(settings.isDebug());
    }

    @Test
    void delayAndPasswordLengthAreClampedIntoTheirRanges() {
        YamlConfiguration low = new YamlConfiguration();
        low.set("login-delay-ticks", 0);
        low.set("auto-register.password-length", 4);
        // A delay of 0 is raised to 1 and a length of 4 to 8, the lower bounds.
        assertEquals(1, Settings.load(low).getDelayTicks());
        assertEquals(8, Settings.load(low).getPasswordLength());

        YamlConfiguration high = new YamlConfiguration();
        high.set("login-delay-ticks", 5000);
        high.set("auto-register.password-length", 100);
        // A delay of 5000 is cut to 1200 and a length of 100 to 64, the upper bounds.
        assertEquals(1200, Settings.load(high).getDelayTicks());
        assertEquals(64, Settings.load(high).getPasswordLength());
    }
}
