/*
 * Re-allows a Floodgate player's pre-login through a chain of early returns. Each guard keeps the
 * denial as it is, so only a denial that passes every check is turned into ALLOWED. Settings are
 * swapped in by applySettings from the reload path while events arrive on async pre-login threads.
 * One shared flag limits the setup warning to once per settings application.
 */
package com.dalvedex.floodpass;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.PatternSyntaxException;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Bypasses AuthMe's nickname-character validation for Floodgate (Bedrock) players.
 *
 * <h3>Why</h3>
 * Bedrock usernames can contain characters that AuthMe's allowed-nickname pattern rejects, so
 * AuthMe denies the player at pre-login.
 *
 * <h3>How</h3>
 * Runs at {@link EventPriority#LOWEST}. When a Floodgate player was denied with
 * {@code KICK_OTHER}, the name does not match AuthMe's pattern, and the kick message is
 * identified as AuthMe's nickname-character message (via {@link AuthMeNicknameMessages}, or
 * the pattern appearing in the message text), the login is re-allowed. Any other denial is
 * left untouched; the first unidentified one is logged with the kick text and setup hints.
 */
public final class NameCheckBypass implements Listener {

    /** Kick-message characters echoed into the single warning line. */
    private static final int MAX_LOGGED_MESSAGE = 120;

    private final FloodPassPlugin plugin;
    private final AuthMeNicknamePattern nicknamePattern;
    private final AuthMeNicknameMessages nicknameMessages;
    /**
     * compareAndSet lets exactly one concurrent login thread claim the warning.
     */
    private final AtomicBoolean warned = new AtomicBoolean();
    /**
     * Volatile because pre-login events run on async threads while reload replaces it from the
     * command path.
     */
    private volatile Settings settings;

    NameCheckBypass(FloodPassPlugin plugin,
                    Settings settings,
                    AuthMeNicknamePattern nicknamePattern,
                    AuthMeNicknameMessages nicknameMessages) {
        this.plugin = plugin;
        this.settings = settings;
        this.nicknamePattern = nicknamePattern;
        this.nicknameMessages = nicknameMessages;
    }

    /** Applies reloaded settings and re-arms the one-shot detection warning. */
    void applySettings(Settings settings) {
        this.settings = settings;
        // Resetting the flag lets the next unidentified denial after a reload warn again.
        this.warned.set(false);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!settings.isBypassNicknameCheck()) {
            return;
        }
        // Only re-allow a KICK_OTHER denial; other denial kinds (e.g. the whitelist) stay as they are.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.KICK_OTHER) {
            return;
        }
        UUID uuid = event.getUniqueId();
        // A failing Floodgate lookup counts as not Floodgate, leaving the denial in place.
        if (!isFloodgateId(uuid)) {
            return;
        }
        String pattern = nicknamePattern.pattern();
        if (pattern == null) {
            // Cannot determine AuthMe's rule; do not unlock the join on a guess.
            return;
        }
        String name = event.getName();
        // String.matches requires the whole name to match. With pattern [a-zA-Z0-9_]*, the name
        // "Steve" returns here while ".Steve" continues. An invalid pattern counts as not
        // matching.
        if (matchesPattern(name, pattern)) {
            // The name passes AuthMe's pattern, so this denial came from somewhere else.
            return;
        }

        String kickMessage = event.getKickMessage();
        // Yields a description of the matching template, used only in the debug line, or null when
        // none fits.
        String matchedTemplate = nicknameMessages.match(kickMessage);
        // The fallback accepts kick text that contains the pattern string verbatim.
        boolean matched = matchedTemplate != null
                || (kickMessage != null && kickMessage.contains(pattern)); // fallback heuristic
        if (!matched) {
            // Denied for a reason that could not be identified; keep the denial and only log it.
            warnUnmatched(name, kickMessage);
            return;
        }
        // Allow the login and clear the kick message.
        event.disallow(AsyncPlayerPreLoginEvent.Result.ALLOWED, "");
        if (settings.isDebug()) {
            plugin.getLogger().info("[debug] Re-allowed Bedrock player '" + name
                    + "' (pattern " + pattern + ", matched "
                    + (matchedTemplate != null ? matchedTemplate : "pattern in kick message") + ")");
        }
    }

    /**
     * A Floodgate player was denied for a reason this service could not classify. Logs the
     * details in debug mode, and warns once until settings are reapplied.
     */
    private void warnUnmatched(String name, String kickMessage) {
        if (settings.isDebug()) {
            plugin.getLogger().info("[debug] Bedrock player '" + name
                    + "' was denied and the message could not be identified: "
                    + (kickMessage == null ? "(no message)" : kickMessage));
        }
        // Debug details are logged for every unidentified denial, but the warning lines below
        // appear only once per settings application.
        if (!warned.compareAndSet(false, true)) {
            return;
        }
        String shown = kickMessage == null
                ? "(none)"
                : truncate(AuthMeNicknameMessages.stripColors(kickMessage));
        plugin.getLogger().warning("A Bedrock player was denied with a message FloodPass could not"
                + " identify, so the nickname bypass stayed inactive.");
        plugin.getLogger().warning("  Kick message: \"" + shown + "\"");
        plugin.getLogger().warning("  Templates   : " + nicknameMessages.describe());
        plugin.getLogger().warning("  If this is AuthMe's nickname-character check, restore the"
                + " %valid_chars placeholder in that language file, or use the official one."
                + " Java players are unaffected.");
    }

    private static String truncate(String value) {
        // Example: a 150-character message is logged as its first 120 characters followed by
        // "...".
        if (value.length() <= MAX_LOGGED_MESSAGE) {
            return value;
        }
        return value.substring(0, MAX_LOGGED_MESSAGE) + "...";
    }

    private boolean matchesPattern(String name, String pattern) {
        try {
            return name.matches(pattern);
        } catch (PatternSyntaxException invalidPattern) {
            return false;
        }
    }

    private boolean isFloodgateId(UUID uuid) {
        try {
            // Any Throwable from the API is logged for that login and treated as a non-Floodgate
            // id.
            return FloodgateApi.getInstance().isFloodgateId(uuid);
        } catch (Throwable error) {
            plugin.getLogger().warning("Floodgate API lookup failed for " + uuid + ": " + error);
            return false;
        }
    }
}
