/*
 * Stand-in for the PacketEvents plugin: serves PacketEvents' API while it is enabled.
 */
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import org.bukkit.plugin.java.JavaPlugin;

public final class PacketEventsStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        PacketEvents.setAPI(new PacketEventsAPI());
    }

    @Override
    public void onDisable() {
        PacketEvents.setAPI(null);
    }
}
