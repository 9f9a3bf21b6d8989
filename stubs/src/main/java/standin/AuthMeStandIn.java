/*
 * Stand-in for the AuthMe plugin: serves AuthMeApi, refuses at pre-login a name that does not
 * match its allowedNicknameCharacters with its characters_in_name text, and at join signs in a
 * name queued by forceLoginFromProxy or else, when its pre-join dialog is on, shows that dialog.
 * Its config.yml and messages/messages_en.yml are written when missing and read once at enable.
 */
package standin;

import java.io.File;

import fr.xephi.authme.api.v3.AuthMeApi;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuthMeStandIn extends JavaPlugin implements Listener {
    private String allowedCharacters;
    private boolean preJoinDialog;
    private String charactersInName;

    @Override
    public void onEnable() {
        File config = new File(getDataFolder(), "config.yml");
        StandInServer.writeWhenMissing(config, "settings:\n"
                + "  restrictions:\n"
                + "    allowedNicknameCharacters: '[a-zA-Z0-9_]*'\n"
                + "  registration:\n"
                + "    dialog:\n"
                + "      preJoin:\n"
                + "        enable: false\n");
        File messages = new File(getDataFolder(), "messages/messages_en.yml");
        StandInServer.writeWhenMissing(messages,
                "characters_in_name: '&cYour name holds characters that are not allowed. Allowed: %valid_chars'\n");
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(config);
        allowedCharacters = settings.getString("settings.restrictions.allowedNicknameCharacters", "[a-zA-Z0-9_]*");
        preJoinDialog = settings.getBoolean("settings.registration.dialog.preJoin.enable", false);
        charactersInName = YamlConfiguration.loadConfiguration(messages).getString("characters_in_name", "");
        AuthMeApi.setInstance(new AuthMeApi(getLogger()));
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        AuthMeApi.setInstance(null);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!event.getName().matches(allowedCharacters)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ChatColor.translateAlternateColorCodes('&',
                    charactersInName.replace("%valid_chars", allowedCharacters)));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (AuthMeApi.getInstance().takeProxyLogin(player.getName())) {
            AuthMeApi.getInstance().forceLogin(player);
        } else if (preJoinDialog) {
            getLogger().info("Showing the pre-join dialog to " + player.getName());
        }
    }
}
