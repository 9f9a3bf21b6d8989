/*
 * Stand-in for PacketEvents' PacketReceiveEvent: one packet from a connection, here a login
 * start packet that carries a username. A name changed in a wrapper reaches the packet only when
 * the event was marked for re-encoding.
 */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.login.client.WrapperLoginClientLoginStart;

public final class PacketReceiveEvent {
    private final Object packetType;
    private final User user;
    private String username;
    private WrapperLoginClientLoginStart wrapper;
    private boolean reEncode;

    public PacketReceiveEvent(Object packetType, User user, String username) {
        this.packetType = packetType;
        this.user = user;
        this.username = username;
    }

    public Object getPacketType() {
        return packetType;
    }

    public User getUser() {
        return user;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    /** The username that the packet holds now. */
    public String getUsername() {
        return username;
    }

    /** Called by a wrapper that reads this packet, so that its changes can be written back. */
    public String read(WrapperLoginClientLoginStart reader) {
        wrapper = reader;
        return username;
    }

    void reEncode() {
        if (reEncode && wrapper != null) {
            username = wrapper.getUsername();
        }
    }
}
