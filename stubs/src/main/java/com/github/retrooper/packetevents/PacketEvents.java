/*
 * Stand-in for PacketEvents' entry point: the API of the running packetevents plugin, set by the
 * packetevents stand-in plugin at enable and dropped at disable.
 */
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI api;

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI running) {
        api = running;
    }
}
