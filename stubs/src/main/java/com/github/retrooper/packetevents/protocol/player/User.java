/*
 * Stand-in for PacketEvents' User: the connection a packet came from, with its Netty channel.
 */
package com.github.retrooper.packetevents.protocol.player;

public final class User {
    private final Object channel;

    public User(Object channel) {
        this.channel = channel;
    }

    public Object getChannel() {
        return channel;
    }
}
