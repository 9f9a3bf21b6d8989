/*
 * Stand-in for PacketEvents' WrapperLoginClientLoginStart: reads and changes the username of a
 * login start packet.
 */
package com.github.retrooper.packetevents.wrapper.login.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

public final class WrapperLoginClientLoginStart {
    private String username;

    public WrapperLoginClientLoginStart(PacketReceiveEvent event) {
        this.username = event.read(this);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
