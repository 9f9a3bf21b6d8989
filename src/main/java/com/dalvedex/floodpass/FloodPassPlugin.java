/*
 * Boots the plugin in a fixed order. Config is written and healed first, then Floodgate and AuthMe
 * presence is checked. Settings, translations and the shared pre-join ledger are built before any
 * listener is registered, because every handler receives them at construction. The reload command
 * replaces the Settings field and pushes the new value into each live handler through
 * applySettings, while handlers that were never registered get a fresh registration attempt
 * instead. On disable the premium guard is unregistered and the ledger emptied.
 */
package com.dalvedex.floodpass;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point. Registers the Floodgate listener, wires up the bypass handlers,
 * and handles the status and reload command.
 */
public final class FloodPassPlugin extends JavaPlugin implements CommandExecutor, TabCompleter {

    private BedrockListener listener;
    private NameCheckBypass nameCheckBypass;
    /**
     * Holds the guard only while it is registered. It stays null when the setting is off,
     * PacketEvents is absent or reflective registration failed, which is what lets reload try
     * again.
     */
    private PremiumGuardHandle premiumConflictGuard;
    private PreJoinDialogBypass preJoinDialogBypass;
    private PreJoinBypassLedger preJoinLedger;
    private Messages messages;
    private AuthMeNicknamePattern nicknamePattern;
    private AuthMeNicknameMessages nicknameMessages;
    /**
     * Replaced as a whole on reload rather than mutated. The status path copies it into a local so
     * one snapshot is used throughout.
     */
    private volatile Settings settings;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before the dependency check and before Settings.load, so the values loaded below
        // already come from the healed file.
        selfHealConfiguration();

        // Floodgate is checked first, so with both plugins absent the log names Floodgate.
        // Returning here leaves every field null, which onDisable tolerates through its null
        // checks.
        String missing = missingDependency();
        if (missing != null) {
            getLogger().severe("Required dependency " + missing
                    + " is missing, disabling. FloodPass needs both Floodgate and AuthMe.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Must be assigned before registerPremiumConflictGuard and registerPreJoinDialogBypass
        // run, since both read this field rather than taking it as an argument.
        settings = Settings.load(getConfig());

        messages = new Messages(this);
        // Writes any missing bundled translation and merges new template keys into existing files,
        // so load below reads a complete file for the configured language.
        messages.extractBundledLanguages();
        messages.load(settings.getLanguage());

        // Shared between the Bedrock listener and the pre-join dialog bypass.
        preJoinLedger = new PreJoinBypassLedger();

        listener = new BedrockListener(this, settings, messages, preJoinLedger);
        getServer().getPluginManager().registerEvents(listener, this);

        nicknamePattern = new AuthMeNicknamePattern(this);
        nicknameMessages = new AuthMeNicknameMessages(this);
        // Templates are preloaded here only when the bypass is on; reload preloads them
        // unconditionally.
        if (settings.isBypassNicknameCheck()) {
            nicknameMessages.preload();
        }
        nameCheckBypass = new NameCheckBypass(this, settings, nicknamePattern, nicknameMessages);
        getServer().getPluginManager().registerEvents(nameCheckBypass, this);

        // Optional modules: each registers only when its preconditions hold.
        registerPremiumConflictGuard();
        // Needs preJoinLedger already created, since the bypass is constructed with it.
        registerPreJoinDialogBypass();

        Plugin authme = getServer().getPluginManager().getPlugin("AuthMe");
        Plugin floodgate = getServer().getPluginManager().getPlugin("floodgate");
        getLogger().info("Enabled on server " + getServer().getName() + " " + getServer().getVersion());
        getLogger().info("Hooked into AuthMe "
                + (authme != null ? authme.getDescription().getVersion() : "?")
                + " and Floodgate "
                + (floodgate != null ? floodgate.getDescription().getVersion() : "?")
                + (settings.isEnabled() ? ", auto sign-in enabled" : ", auto sign-in disabled by config"));

        if (settings.isBypassNicknameCheck()) {
            String pattern = nicknamePattern.pattern();
            // A null pattern also makes NameCheckBypass return early on every event, so the
            // warning below matches what the listener actually does.
            if (pattern != null) {
                getLogger().info("Nickname check bypass active for Floodgate players"
                        + " (AuthMe pattern: " + pattern + "; "
                        + nicknameMessages.describe() + ")");
            } else {
                getLogger().warning("Nickname check bypass enabled, but AuthMe's allowedNicknameCharacters"
                        + " cannot be read from plugins/AuthMe/config.yml - the bypass stays inactive.");
            }
        }
    }

    @Override
    public void onDisable() {
        PremiumGuardHandle guard = premiumConflictGuard;
        premiumConflictGuard = null;
        if (guard != null) {
            guard.unregister();
        }
        if (preJoinLedger != null) {
            preJoinLedger.clear();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the exact single argument "reload", in any case, reloads. Every other argument
        // list, including none, falls through to the status output.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            saveDefaultConfig();
            selfHealConfiguration();
            messages.extractBundledLanguages();
            // Comes after self-healing so the in-memory config is re-read from the healed file. A
            // fresh Settings is then built and handed to each handler that exists.
            reloadConfig();
            settings = Settings.load(getConfig());
            if (listener != null) {
                listener.applySettings(settings);
            }
            if (nameCheckBypass != null) {
                nameCheckBypass.applySettings(settings);
            }
            // An already registered bypass only receives the new settings and stays registered.
            // Registration is attempted only when none exists yet and the option is now on.
            if (preJoinDialogBypass != null) {
                preJoinDialogBypass.applySettings(settings);
            } else if (settings.isBypassPreJoinDialog()) {
                // Enabled after startup: registration re-checks availability and warns if absent.
                registerPreJoinDialogBypass();
            }
            // The cached templates are dropped and read again on every reload, even when the
            // nickname bypass is off.
            if (nicknameMessages != null) {
                nicknameMessages.invalidate();
                nicknameMessages.preload();
            }
            if (premiumConflictGuard != null) {
                premiumConflictGuard.applySettings(settings);
            } else if (settings.isPremiumConflictGuard()) {
                // Enabled after startup: try to register now; registration re-checks its
                // preconditions and logs why when it stays idle.
                registerPremiumConflictGuard();
            }
            // Loaded last so the confirmation below is sent in the newly configured language.
            messages.load(settings.getLanguage());
            messages.send(sender, "command-reload-done");
            return true;
        }

        Settings current = settings;
        if (current == null) {
            return true;
        }
        String state = stateName(current.isEnabled());
        String autoRegister = stateName(current.isAutoRegister());
        messages.send(sender, "command-status-header",
                "{version}", getDescription().getVersion());
        messages.send(sender, "command-status-state", "{state}", state);
        messages.send(sender, "command-status-delay", "{ticks}", String.valueOf(current.getDelayTicks()));
        messages.send(sender, "command-status-auto-register", "{state}", autoRegister);
        messages.send(sender, "command-status-usage", "{label}", label);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Case-insensitive prefix match on the first argument only. An empty first argument also
        // matches, so "reload" is offered before anything is typed.
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
            return Collections.singletonList("reload");
        }
        return Collections.emptyList();
    }

    /** @return the missing dependency's name, or {@code null} when both Floodgate and AuthMe are present. */
    private String missingDependency() {
        if (getServer().getPluginManager().getPlugin("floodgate") == null) {
            return "Floodgate";
        }
        if (getServer().getPluginManager().getPlugin("AuthMe") == null) {
            return "AuthMe";
        }
        return null;
    }

    /**
     * Registers the premium conflict guard through a reflective class reference, so the guard
     * class is only loaded when PacketEvents is installed.
     */
    private void registerPremiumConflictGuard() {
        if (!settings.isPremiumConflictGuard()) {
            return;
        }
        if (getServer().getPluginManager().getPlugin("packetevents") == null) {
            // Not an error: the guard is only needed together with AuthMe's premium verification.
            getLogger().info("Premium conflict guard idle: PacketEvents not installed."
                    + " Only needed together with AuthMe's premium verification (enablePremium).");
            return;
        }
        try {
            // Loaded by name through this plugin's class loader. register must be a public static
            // method taking FloodPassPlugin, Settings and FloodgatePrefixSource and returning a
            // PremiumGuardHandle, since it is invoked with a null receiver.
            Class<?> type = Class.forName("com.dalvedex.floodpass.PremiumConflictGuard", true,
                    getClass().getClassLoader());
            Method register = type.getMethod("register",
                    FloodPassPlugin.class, Settings.class, FloodgatePrefixSource.class);
            premiumConflictGuard = (PremiumGuardHandle) register.invoke(null,
                    this, settings, new FloodgatePrefixSource(this));
            getLogger().info("Premium conflict guard active: Bedrock players sharing a name with"
                    + " a premium-enrolled Java account can join (prefix rewrite at LOWEST priority).");
        } catch (Throwable error) {
            // Catching Throwable also covers class loading, linkage and invocation errors; the
            // field stays null so a later reload can retry.
            getLogger().warning("Failed to register the premium conflict guard: " + error);
        }
    }

    /**
     * Registers the pre-join dialog bypass when the running AuthMe exposes the
     * {@code forceLoginFromProxy} hook. Otherwise nothing is registered and, if AuthMe's
     * pre-join dialog is on, a warning asks for the config toggle.
     */
    private void registerPreJoinDialogBypass() {
        if (!settings.isBypassPreJoinDialog()) {
            return;
        }
        AuthMePreJoinSettings preJoin = new AuthMePreJoinSettings(this);
        PreJoinDialogBypass bypass = new PreJoinDialogBypass(this, settings, preJoin, preJoinLedger);
        if (!bypass.isAvailable()) {
            if (preJoin.isPreJoinDialogEnabled()) {
                getLogger().warning("AuthMe's pre-join dialog is enabled, but this AuthMe version has"
                        + " no forceLoginFromProxy API. Set settings.registration.dialog.preJoin.enable"
                        + " to false in AuthMe's config.yml, or Bedrock players will time out in that"
                        + " dialog.");
            }
            return;
        }
        // Registered even when AuthMe's pre-join dialog is off; in that case it is only logged as
        // idle.
        getServer().getPluginManager().registerEvents(bypass, this);
        // Assigned only after registration, so a non-null field always means a registered
        // listener, which reload depends on.
        preJoinDialogBypass = bypass;
        if (preJoin.isPreJoinDialogEnabled()) {
            getLogger().info("Pre-join dialog bypass active: AuthMe's pre-join dialog is skipped for"
                    + " Floodgate players (no AuthMe config change needed).");
        } else {
            getLogger().info("Pre-join dialog bypass idle: AuthMe's pre-join dialog is disabled.");
        }
    }

    /** Self-heals the config; any failure is only logged. */
    private void selfHealConfiguration() {
        try {
            ConfigSelfHealer.heal(this);
        } catch (Throwable error) {
            // Config housekeeping must never keep the plugin from enabling.
            getLogger().warning("Config self-healing skipped due to an unexpected error: " + error);
        }
    }

    private String stateName(boolean on) {
        // raw returns null for a missing or empty entry, which selects the plain on/off words.
        String translated = messages.raw(on ? "command-status-enabled" : "command-status-disabled");
        return translated != null ? translated : (on ? "on" : "off");
    }
}
