/*
 * Signs Floodgate players into AuthMe automatically after they join. onPlayerJoin filters on the
 * enabled flag and the Floodgate check, then schedules process after the configured tick delay.
 * process force-logs registered players, optionally registers unregistered ones with a random
 * password, and sends the matching player and console messages. The settings field can be swapped
 * at runtime through applySettings and is read afresh at each step.
 */
package com.dalvedex.floodpass;

import fr.xephi.authme.api.v3.AuthMeApi;

import java.security.SecureRandom;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.geysermc.floodgate.api.FloodgateApi;

public final class BedrockListener implements Listener {
    /**
     * Each password character is drawn uniformly from this pool with SecureRandom; the pool leaves
     * out look-alikes such as l, I, O, 0 and 1.
     */
    private static final String PASSWORD_CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final FloodPassPlugin plugin;
    private final Messages messages;
    private final PreJoinBypassLedger preJoinLedger;
    private final SecureRandom random = new SecureRandom();

    private volatile Settings settings;

    BedrockListener(FloodPassPlugin plugin, Settings settings, Messages messages,
                    PreJoinBypassLedger preJoinLedger) {
        this.plugin = plugin;
        this.settings = settings;
        this.messages = messages;
        this.preJoinLedger = preJoinLedger;
    }

    void applySettings(Settings newSettings) {
        this.settings = newSettings;
    }

    /**
     * MONITOR runs after the other handlers for this event, and the handler only schedules work,
     * leaving the join itself untouched.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Copied to a local so one event sees a single settings object even if applySettings runs
        // meanwhile.
        Settings config = settings;
        if (!config.isEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        if (!isBedrock(player.getUniqueId())) {
            return;
        }
        debug(player.getName() + " is a Floodgate player, auto sign-in in " + config.getDelayTicks() + " ticks");
        SchedulerCompat.runDelayed(plugin, player, () -> process(player), config.getDelayTicks());
    }

    private void process(Player player) {
        // The player may have left during the delay; nothing is done for an offline player.
        if (!player.isOnline()) {
            return;
        }
        Settings config = settings;
        // The ledger is consulted once per processed join, whatever the outcome. A non-null entry
        // marks a player handled by the pre-join bypass and tells whether they were registered
        // then.
        PreJoinBypassLedger.Entry preJoin = preJoinLedger.consume(player.getUniqueId());
        try {
            AuthMeApi authMe = AuthMeApi.getInstance();
            if (authMe.isAuthenticated(player)) {
                if (preJoin != null) {
                    // Signed in after the pre-join bypass: send the matching announcement here.
                    boolean wasRegistered = preJoin.wasRegistered();
                    String playerKey = wasRegistered ? "auto-login" : "auto-register";
                    String consoleKey = wasRegistered ? "console-login" : "console-register";
                    messages.send(player, playerKey);
                    messages.sendConsole(player, consoleKey);
                    debug(player.getName() + " was signed in after the pre-join bypass, sent " + playerKey);
                    return;
                }
                debug(player.getName() + " is already authenticated, skipping");
                return;
            }
            String name = player.getName();
            // Registered players get forceLogin without a password. Unregistered ones are
            // registered only when auto-register is on; otherwise AuthMe's own prompt is left to
            // the player.
            if (authMe.isRegistered(name)) {
                authMe.forceLogin(player);
                debug(name + " is registered, signed in without password");
                messages.send(player, "auto-login");
                messages.sendConsole(player, "console-login");
            } else if (config.isAutoRegister()) {
                authMe.forceRegister(player, randomPassword(config.getPasswordLength()), true);
                debug(name + " was not registered, registered with a random password and signed in");
                messages.send(player, "auto-register");
                messages.sendConsole(player, "console-register");
            } else {
                debug(name + " is not registered and auto-register is disabled, leaving the AuthMe registration flow to the player");
            }
        } catch (Throwable error) {
            // Catch Throwable, not just Exception: a failure here must never break the player's join.
            plugin.getLogger().warning("Auto sign-in failed for " + player.getName()
                    + ", leaving the AuthMe flow untouched: " + error);
        }
    }

    private boolean isBedrock(UUID uuid) {
        try {
            return FloodgateApi.getInstance().isFloodgatePlayer(uuid);
        } catch (Throwable error) {
            plugin.getLogger().warning("Floodgate API lookup failed for " + uuid + ": " + error);
            return false;
        }
    }

    private String randomPassword(int length) {
        StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }

    private void debug(String message) {
        // Reads the current settings field rather than a local copy, so debug output follows a
        // reload at once.
        if (settings.isDebug()) {
            plugin.getLogger().info("[debug] " + message);
        }
    }
}
