/*
 * Stand-in for the Floodgate plugin: takes Bedrock connections, tags each one's Netty channel with
 * the attribute floodgate-player, gives it a Floodgate id and serves FloodgateApi. Its config.yml
 * holds the username-prefix.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

public final class FloodgateStandIn extends JavaPlugin {
    private static final AttributeKey<Object> PLAYER = AttributeKey.valueOf("floodgate-player");

    private final Set<UUID> connected = new HashSet<>();

    @Override
    public void onEnable() {
        StandInServer.writeWhenMissing(new File(getDataFolder(), "config.yml"), "username-prefix: \".\"\n");
        FloodgateApi.setInstance(new FloodgateApi(connected));
    }

    @Override
    public void onDisable() {
        FloodgateApi.setInstance(null);
        connected.clear();
    }

    /** Takes a Bedrock connection: tags its channel and gives it a Floodgate id (most significant bits 0). */
    UUID accept(Channel channel, String name) {
        UUID id = new UUID(0L, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits());
        channel.attr(PLAYER).set(name);
        connected.add(id);
        return id;
    }

    void leave(UUID id) {
        connected.remove(id);
    }
}
