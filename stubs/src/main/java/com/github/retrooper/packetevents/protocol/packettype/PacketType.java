/*
 * Stand-in for PacketEvents' PacketType: the packet kinds, here the login start one alone.
 */
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Login {
        private Login() {
        }

        public enum Client {
            LOGIN_START
        }
    }
}
