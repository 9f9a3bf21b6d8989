/*
 * Checks the two login guards. A Bedrock player whose name AuthMe's nickname rule refuses is still
 * let in. A Bedrock name that could be a premium Java name gets Floodgate's dot prefix while
 * PacketEvents is installed. A refusal with a different kick text stays in place and is reported
 * once.
 */
package com.dalvedex.floodpass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The nickname-check bypass and the premium conflict guard at login. */
class JoinGuardTest extends ServerTest {
    @Test
    void aBedrockNameThatAuthMeRefusesIsLetIn() throws Exception {
        test = new TestServer(folder);
        // The same name is refused from a Java client and let in from a Bedrock one.
        assertTrue(test.run("connect .Steve java").contains(".Steve was refused: Your name holds characters"));
        assertTrue(test.run("connect .Steve bedrock").contains(".Steve joined the game (Bedrock"));
    }

    @Test
    void aRefusalThatIsNotAuthMesNicknameKickStaysAndIsWarnedOnce() throws Exception {
        File messages = TestServer.plugins(folder, "AuthMe/messages/messages_en.yml");
        // After start the file gets a different text and a modification time 5000 ms later; the
        // refusals below still carry the first text.
        TestServer.write(messages, "characters_in_name: 'Not allowed here.'\n");
        test = new TestServer(folder);
        TestServer.write(messages, "characters_in_name: 'Something else.'\n");
        messages.setLastModified(messages.lastModified() + 5000);

        String refused = test.run("connect .Steve bedrock", "connect .Alex bedrock");
        assertTrue(refused.contains(".Steve was refused: Not allowed here."), refused);
        assertTrue(refused.contains(".Alex was refused: Not allowed here."), refused);
        // Splitting with -1 gives one more piece than there are matches, so the two refusals must
        // log the "could not identify" warning exactly once.
        assertEquals(1, refused.split("could not identify", -1).length - 1, refused);
        assertTrue(refused.contains("Kick message: \"Not allowed here.\""), refused);
    }

    @Test
    void aBedrockNameLikeAPremiumOneGetsFloodgatesPrefix() throws Exception {
        test = new TestServer(folder);
        assertTrue(test.run("connect Steve_12 bedrock").contains("] .Steve_12 joined the game"));
        // After the Bedrock player quits, the same name from a Java client joins unprefixed.
        assertTrue(test.run("quit Steve_12", "connect Steve_12 java").contains("] Steve_12 joined the game (Java"));
    }

    @Test
    void withoutPacketEventsThePremiumGuardIsIdle() throws Exception {
        // The extra argument leaves packetevents out, so the name joins as typed.
        test = new TestServer(folder, "packetevents");
        assertTrue(test.all().contains("Premium conflict guard idle: PacketEvents not installed."));
        assertTrue(test.run("connect Steve_12 bedrock").contains("] Steve_12 joined the game"));
    }
}
