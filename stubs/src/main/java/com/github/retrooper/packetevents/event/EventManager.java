/*
 * Stand-in for PacketEvents' EventManager: hands each received packet to the registered
 * listeners from LOWEST up, in registration order within one priority.
 */
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.List;

public final class EventManager {
    private final List<PacketListenerAbstract> listeners = new ArrayList<>();

    public void registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    /** Runs the listeners, then writes a wrapper's changes into the packet if it was marked. */
    public void callEvent(PacketReceiveEvent event) {
        for (PacketListenerPriority priority : PacketListenerPriority.values()) {
            for (PacketListenerAbstract listener : new ArrayList<>(listeners)) {
                if (listener.getPriority() == priority) {
                    listener.onPacketReceive(event);
                }
            }
        }
        event.reEncode();
    }
}
