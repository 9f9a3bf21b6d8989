/*
 * Reads every option once from a Bukkit FileConfiguration in load, filling in defaults and
 * clamping the two numeric options into fixed ranges. The result is held in final fields behind
 * getters. Each load builds a new object, so holders replace the whole instance instead of
 * changing it.
 */
package com.dalvedex.floodpass;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable, validated view of the plugin's configuration.
 */
public final class Settings {

    /**
     * With 20 ticks per second, this range is 0.05 s to 60 s.
     */
    private static final int MIN_DELAY_TICKS = 1;
    private static final int MAX_DELAY_TICKS = 1200;
    /**
     * Bounds applied to auto-register.password-length.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final int MAX_PASSWORD_LENGTH = 64;

    private final String language;
    private final boolean enabled;
    private final int delayTicks;
    private final boolean autoRegister;
    private final int passwordLength;
    private final boolean bypassNicknameCheck;
    private final boolean premiumConflictGuard;
    private final boolean bypassPreJoinDialog;
    private final boolean debug;

    private Settings(
        String language,
        boolean enabled,
        int delayTicks,
        boolean autoRegister,
        int passwordLength,
        boolean bypassNicknameCheck,
        boolean premiumConflictGuard,
        boolean bypassPreJoinDialog,
        boolean debug
    ) {
        this.language = language;
        this.enabled = enabled;
        this.delayTicks = delayTicks;
        this.autoRegister = autoRegister;
        this.passwordLength = passwordLength;
        this.bypassNicknameCheck = bypassNicknameCheck;
        this.premiumConflictGuard = premiumConflictGuard;
        this.bypassPreJoinDialog = bypassPreJoinDialog;
        this.debug = debug;
    }

    public static Settings load(FileConfiguration config) {
        // Missing options fall back to the defaults given here
        String language = config.getString("language", Messages.DEFAULT_LANGUAGE);
        // Example: a login-delay-ticks of 0 becomes 1, 5000 becomes 1200, and a missing key gives
        // 20.
        int delayTicks = clamp(config.getInt("login-delay-ticks", 20), MIN_DELAY_TICKS, MAX_DELAY_TICKS);
        // Example: 4 becomes 8, 100 becomes 64, and a missing key gives 32.
        int passwordLength = clamp(
            config.getInt("auto-register.password-length", 32),
            MIN_PASSWORD_LENGTH,
            MAX_PASSWORD_LENGTH
        );

        return new Settings(
            language,
            config.getBoolean("enabled", true),
            delayTicks,
            config.getBoolean("auto-register.enabled", true),
            passwordLength,
            config.getBoolean("bypass-nickname-check", true),
            config.getBoolean("premium-conflict-guard", true),
            config.getBoolean("bypass-prejoin-dialog", true),
            config.getBoolean("debug", false)
        );
    }

    /**
     * The inner min caps the value at max and the outer max lifts it to min. Example: clamp(0, 1,
     * 1200) gives 1 and clamp(5000, 1, 1200) gives 1200, which holds because min is not above max
     * in either use.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public String getLanguage() {
        return language;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDelayTicks() {
        return delayTicks;
    }

    public boolean isAutoRegister() {
        return autoRegister;
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    public boolean isBypassNicknameCheck() {
        return bypassNicknameCheck;
    }

    public boolean isPremiumConflictGuard() {
        return premiumConflictGuard;
    }

    public boolean isBypassPreJoinDialog() {
        return bypassPreJoinDialog;
    }

    public boolean isDebug() {
        return debug;
    }
}
