/*
 * Checks the automatic AuthMe sign-in of Floodgate players after the configured delay. A first
 * join registers the player with a generated password and signs them in, and later joins only sign
 * in. Java players and players who left before the delay are skipped. With auto-register off, an
 * unregistered player is left to AuthMe. With AuthMe's pre-join dialog on, the login happens at
 * join and the message follows after the delay. Each test edits config.yml and starts without
 * PacketEvents.
 */
package com.dalvedex.floodpass;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The auto sign-in of Floodgate players, and the pre-join dialog bypass. */
class SignInTest extends ServerTest {
    /** Starts without PacketEvents, so names stay as typed, after the given config.yml edit. */
    private void start(String from, String to) throws Exception {
        TestServer.write(TestServer.plugins(folder, "FloodPass/config.yml"),
                TestServer.bundled("config.yml").replace(from, to));
        test = new TestServer(folder, "packetevents");
    }

    @Test
    void aNewBedrockPlayerIsRegisteredAndOnReturnSignedIn() throws Exception {
        // The 12 characters are checked in AuthMe's log line below.
        start("password-length: 32", "password-length: 12");
        test.run("connect Alex bedrock");
        // Nothing about Alex through tick 19; everything comes on tick 20, the default delay.
        assertFalse(test.tick(19).contains("Alex"));
        String first = test.tick(1);
        assertTrue(first.contains("[AuthMe] Alex registered with a password of 12 characters"), first);
        assertTrue(first.contains("[to Alex] You were registered and signed in automatically."), first);
        assertTrue(first.contains("[FloodPass] Registered and signed in Bedrock player Alex (00000000-"), first);

        // A reconnect is a new connection, so the account exists but no session does, and this
        // time the player is only logged in.
        test.run("quit Alex", "connect Alex bedrock");
        String second = test.tick(20);
        assertTrue(second.contains("[AuthMe] Alex logged in"), second);
        assertTrue(second.contains("[to Alex] You were signed in automatically."), second);
        assertTrue(second.contains("[FloodPass] Signed in Bedrock player Alex (00000000-"), second);
    }

    @Test
    void javaPlayersAndPlayersWhoLeftAreLeftAlone() throws Exception {
        // Replacing the empty string changes nothing, so the bundled config is used as it is.
        start("", "");
        test.run("connect Jeb java", "connect Alex bedrock");
        test.tick(10);
        // Alex leaves after 10 ticks, before the 20-tick delay ends, so the pending sign-in must
        // do nothing.
        test.run("quit Alex");
        String later = test.tick(20);
        assertFalse(later.contains("Jeb") || later.contains("Alex"), later);
    }

    @Test
    void withoutAutoRegisterAnUnregisteredPlayerIsLeftToAuthMe() throws Exception {
        // The two leading spaces select the nested auto-register switch, not the top-level one.
        start("  enabled: true", "  enabled: false");
        test.run("connect Alex bedrock");
        assertFalse(test.tick(20).contains("Alex"));
    }

    @Test
    void withAuthMesPreJoinDialogOnTheLoginIsQueuedAndAnnounced() throws Exception {
        // Turns on AuthMe's pre-join dialog; Alex is then logged in during the join itself and the
        // dialog is never shown.
        TestServer.write(TestServer.plugins(folder, "AuthMe/config.yml"), "settings:\n  restrictions:\n"
                + "    allowedNicknameCharacters: '[a-zA-Z0-9_]*'\n  registration:\n    dialog:\n      preJoin:\n"
                + "        enable: true\n");
        start("", "");
        String join = test.run("connect Alex bedrock");
        assertTrue(join.contains("[AuthMe] Alex logged in"), join);
        assertFalse(join.contains("Showing the pre-join dialog"), join);
        // The welcome message still waits for the 20-tick delay.
        assertTrue(test.tick(20).contains("[to Alex] You were registered and signed in automatically."));
    }
}
