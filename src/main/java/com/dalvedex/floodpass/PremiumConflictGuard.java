/*
 * Hooks into PacketEvents to examine every incoming packet and acts only on login-start packets
 * from channels that Floodgate has tagged. For those, a username matching the pattern gets the
 * prefix from FloodgatePrefixSource prepended. register builds the listener, registers it and
 * returns it as a PremiumGuardHandle, through which settings are swapped and the listener is
 * removed. Because the volatile settings field is read on every packet, a swap takes effect at the
 * next login. Packets of other types, disabled settings, untagged channels and non-matching names
 * all pass through unchanged.
 */
package com.dalvedex.floodpass;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.login.client.WrapperLoginClientLoginStart;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.regex.Pattern;

/**
 * Keeps AuthMe's premium verification away from Bedrock players whose name
 * looks like a Java premium name, i.e. 2 to 16 characters using only
 * [a-zA-Z], [0-9] or [_].
 *
 * <p>The guard intercepts the {@code LOGIN_START} packet of Floodgate
 * connections and prefixes such usernames with the configured prefix, so AuthMe
 * skips its premium verification for them.</p>
 */
public final class PremiumConflictGuard extends PacketListenerAbstract implements PremiumGuardHandle {

    /**
     * valueOf looks the key up by name, so it resolves to the same attribute Floodgate sets on the
     * channel; only whether its value is null is tested.
     */
    private static final AttributeKey<Object> FLOODGATE_PLAYER_KEY = AttributeKey.valueOf("floodgate-player");
    /** Usernames matching this pattern are rewritten to skip AuthMe premium verification. */
    private static final Pattern AUTHME_PREMIUM_TRIGGER = Pattern.compile("^[a-zA-Z0-9_]{2,16}$");

    private final FloodPassPlugin plugin;
    private final FloodgatePrefixSource prefixSource;
    private volatile Settings settings;

    PremiumConflictGuard(FloodPassPlugin plugin, Settings settings, FloodgatePrefixSource prefixSource) {
        // PacketEvents calls LOWEST listeners first, so listeners at higher priorities already
        // receive the rewritten username.
        super(PacketListenerPriority.LOWEST);
        this.plugin = plugin;
        this.settings = settings;
        this.prefixSource = prefixSource;
    }

    /**
     * Returning the interface type limits callers to applySettings and unregister.
     */
    public static PremiumGuardHandle register(
        FloodPassPlugin plugin,
        Settings settings,
        FloodgatePrefixSource prefixSource
    ) {
        PremiumConflictGuard guard = new PremiumConflictGuard(plugin, settings, prefixSource);
        PacketEvents.getAPI().getEventManager().registerListener(guard);
        return guard;
    }

    @Override
    public void applySettings(Settings newSettings) {
        this.settings = newSettings;
    }

    @Override
    public void unregister() {
        // Any Throwable is swallowed, so unregister never throws to its caller.
        try {
            PacketEvents.getAPI().getEventManager().unregisterListener(this);
        } catch (Throwable ignored) {
            // Unregistering is best-effort.
        }
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // The packet type is checked before anything else because this method runs for every
        // received packet.
        if (event.getPacketType() != PacketType.Login.Client.LOGIN_START) {
            return;
        }
        if (!settings.isPremiumConflictGuard()) {
            return;
        }

        Object rawChannel = event.getUser().getChannel();
        // A user whose channel is not a Netty Channel is left untouched.
        if (!(rawChannel instanceof Channel)) {
            return;
        }

        // Floodgate marks Bedrock connections with this channel attribute
        if (((Channel) rawChannel).attr(FLOODGATE_PLAYER_KEY).get() == null) {
            return;
        }

        WrapperLoginClientLoginStart wrapper = new WrapperLoginClientLoginStart(event);
        String username = wrapper.getUsername();
        // Example: 'Steve_12' matches and becomes the prefix followed by 'Steve_12'. A name with a
        // space or a dot, or one longer than 16 characters, does not match and passes through
        // unchanged.
        if (username == null || !AUTHME_PREMIUM_TRIGGER.matcher(username).matches()) {
            return;
        }

        String prefixed = prefixSource.prefix() + username;
        wrapper.setUsername(prefixed);
        // Without re-encoding, the change would stay in the wrapper and the server would still
        // receive the original username.
        event.markForReEncode(true);
        if (settings.isDebug()) {
            plugin.getLogger().info(
                "[debug] Rewrote LOGIN_START username of Bedrock player '" + username
                    + "' to '" + prefixed + "' to skip AuthMe premium verification"
            );
        }
    }
}
