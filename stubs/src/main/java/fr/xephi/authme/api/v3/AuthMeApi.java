/*
 * Stand-in for AuthMe's API: accounts and sessions kept in memory. A session belongs to one
 * connection (one Player object), so a player who reconnects is not signed in yet. The AuthMe
 * stand-in plugin creates it at enable and drops it at disable.
 */
package fr.xephi.authme.api.v3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

public final class AuthMeApi {
    private static AuthMeApi instance;

    private final Logger logger;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<Player> sessions = new HashSet<>();
    private final Set<String> proxyLogins = new HashSet<>();

    public AuthMeApi(Logger logger) {
        this.logger = logger;
    }

    public static AuthMeApi getInstance() {
        return instance;
    }

    public static void setInstance(AuthMeApi api) {
        instance = api;
    }

    public boolean isRegistered(String name) {
        return passwords.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public boolean isAuthenticated(Player player) {
        return sessions.contains(player);
    }

    public void forceLogin(Player player) {
        sessions.add(player);
        logger.info(player.getName() + " logged in");
    }

    public void forceRegister(Player player, String password, boolean autoLogin) {
        passwords.put(player.getName().toLowerCase(Locale.ROOT), password);
        logger.info(player.getName() + " registered with a password of " + password.length() + " characters");
        if (autoLogin) {
            forceLogin(player);
        }
    }

    /** Queues the name to be signed in when it joins. */
    public void forceLoginFromProxy(String name) {
        proxyLogins.add(name.toLowerCase(Locale.ROOT));
    }

    /** Takes the name out of the queue; true when it was queued. */
    public boolean takeProxyLogin(String name) {
        return proxyLogins.remove(name.toLowerCase(Locale.ROOT));
    }
}
