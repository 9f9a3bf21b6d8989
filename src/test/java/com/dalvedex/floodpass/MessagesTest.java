/*
 * Checks the language files under plugins/FloodPass/lang: every bundled one is extracted and the
 * configured language is used. A key missing from an edited file is put back without touching the
 * player's own text. An unknown language falls back to English until a matching file is written by
 * hand and picked up by reload.
 */
package com.dalvedex.floodpass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The translations: extracted, chosen by language, healed, and falling back to English. */
class MessagesTest extends ServerTest {
    /**
     * The reload message key, with its comment and surrounding newlines, cut out of the English
     * file to leave one key missing.
     */
    private static final String RELOAD_KEY = "\n# After /floodpass reload.\ncommand-reload-done: \"&aFloodPass reloaded.\"\n";

    /**
     * Changes only the language line of the bundled config before starting.
     */
    private void startWith(String language) throws Exception {
        TestServer.write(TestServer.plugins(folder, "FloodPass/config.yml"),
                TestServer.bundled("config.yml").replace("language: en", "language: " + language));
        test = new TestServer(folder);
    }

    @Test
    void allLanguagesAreExtractedAndTheConfiguredOneIsUsed() throws Exception {
        startWith("de");
        // 17 language files are expected in lang/ after the first start.
        assertEquals(17, TestServer.plugins(folder, "FloodPass/lang").list().length);
        String status = test.run("floodpass");
        assertTrue(status.contains("Automatische Anmeldung: an\nAnmeldeverzögerung: 20 Ticks"), status);
    }

    @Test
    void aKeyMissingFromAnExistingFileIsAddedAfterItsNeighbour() throws Exception {
        String bundled = TestServer.bundled("lang/messages_en.yml");
        // One message gets new wording and another becomes a folded block scalar, so the result
        // shows both edits survive the healing.
        String custom = bundled.replace("You were signed in automatically.", "Welcome back!")
                .replace("console-register: \"Registered", "console-register: >-\n  Registered\n ");
        File file = TestServer.plugins(folder, "FloodPass/lang/messages_en.yml");
        TestServer.write(file, custom.replace(RELOAD_KEY, ""));
        startWith("en");
        // The file must equal the edited text with the removed key back in its old place.
        assertEquals(custom, TestServer.read(file));
    }

    @Test
    void anUnknownLanguageFallsBackToEnglishAndAHandMadeFileIsUsed() throws Exception {
        startWith("xx");
        assertTrue(test.all().contains("[WARNING] [FloodPass] Language 'xx' has no file in lang/"), test.all());
        assertTrue(test.run("floodpass").contains("Login delay: 20 ticks"));

        TestServer.write(TestServer.plugins(folder, "FloodPass/lang/messages_xx.yml"),
                "command-status-header: \"Hand made {version}\"\n");
        // The hand-made file holds only the header key; status shows the other lines in English,
        // so keys it lacks come from English.
        test.run("floodpass reload");
        String status = test.run("floodpass");
        assertTrue(status.contains("Hand made 1.0.0\nAuto sign-in: on"), status);
    }
}
