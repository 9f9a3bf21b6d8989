/*
 * Stand-in for Floodgate's API: tells Bedrock players, who come in through Floodgate, from Java
 * players. The floodgate stand-in plugin creates it at enable and drops it at disable.
 */
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;

public final class FloodgateApi {
    private static FloodgateApi instance;

    private final Set<UUID> connected;

    /** connected holds the ids of the players connected through Floodgate now. */
    public FloodgateApi(Set<UUID> connected) {
        this.connected = connected;
    }

    public static FloodgateApi getInstance() {
        return instance;
    }

    public static void setInstance(FloodgateApi api) {
        instance = api;
    }

    /** A Floodgate id is one whose most significant 64 bits are 0. */
    public boolean isFloodgateId(UUID uuid) {
        return uuid.getMostSignificantBits() == 0;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return connected.contains(uuid);
    }
}
