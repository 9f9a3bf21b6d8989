/*
 * Checks how config.yml is healed at start and at reload. An outdated file is copied to a
 * config.yml.backup-* file and rewritten over the bundled text with its own values. A value of the
 * wrong type falls back to its default, while a string full of YAML syntax is kept. A file that
 * does not parse is kept as config.yml.broken-* and replaced by the bundled text. Each test gets a
 * fresh temporary folder, and starting a TestServer on it is what triggers the healing.
 */
package com.dalvedex.floodpass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.yml healed at start and at reload. */
class ConfigSelfHealerTest {
    @TempDir
    File folder;

    private File config() {
        return TestServer.plugins(folder, "FloodPass/config.yml");
    }

    /**
     * Lists the copies beside config.yml whose names start with "config.yml.<kind>-", so whatever
     * follows the dash may vary; kind is "backup" or "broken" here.
     */
    private File[] backups(String kind) {
        return config().getParentFile().listFiles((dir, name) -> name.startsWith("config.yml." + kind + "-"));
    }

    @Test
    void anOldConfigIsBackedUpAndRewrittenWithItsValuesAndThenLeftAlone() throws Exception {
        // config-version 0 marks the file as old, and the three values differ from the bundled 20,
        // 32 and false, so the expected text is the bundled one with exactly those three lines
        // replaced.
        String old = "config-version: 0\nlogin-delay-ticks: 45\nauto-register:\n  password-length: 12\ndebug: true\n";
        TestServer.write(config(), old);
        new TestServer(folder).server.stop();

        assertEquals(1, backups("backup").length);
        assertEquals(old, TestServer.read(backups("backup")[0]));
        String healed = TestServer.read(config());
        assertEquals(TestServer.bundled("config.yml").replace("login-delay-ticks: 20", "login-delay-ticks: 45")
                .replace("password-length: 32", "password-length: 12").replace("debug: false", "debug: true"), healed);

        // A second start must leave the healed file exactly as it was and make no second backup,
        // so a healed file counts as current.
        new TestServer(folder).server.stop();
        assertEquals(healed, TestServer.read(config()));
        assertEquals(1, backups("backup").length);
    }

    @Test
    void aWrongTypeIsDroppedAndAStringWithSyntaxSurvives() throws Exception {
        // Holds a double quote, a hash, single quotes and a backslash, so it reads back unchanged
        // only if the rewritten line quotes and escapes it.
        String odd = "a: \"b\" # 'c' \\ d";
        YamlConfiguration written = new YamlConfiguration();
        written.set("config-version", 1);
        written.set("language", odd);
        // A string where a number is expected; the healed file must give the default 20, and the
        // -1 fallback would show the key had gone missing.
        written.set("login-delay-ticks", "soon");
        TestServer.write(config(), written.saveToString());
        new TestServer(folder).server.stop();

        YamlConfiguration healed = YamlConfiguration.loadConfiguration(config());
        assertEquals(odd, healed.getString("language"));
        assertEquals(20, healed.getInt("login-delay-ticks", -1));
        // The bundled comments must be present in the rewritten file.
        assertTrue(TestServer.read(config()).contains("# Ticks to wait after the join"));
    }

    @Test
    void aConfigThatDoesNotParseIsSavedAsBrokenAndResetAtReload() throws Exception {
        TestServer test = new TestServer(folder);
        // Written after the start, so the broken file is first met by the reload command, not at
        // start.
        TestServer.write(config(), "language: [en\n");
        String reload = test.run("floodpass reload");
        test.server.stop();

        assertTrue(reload.contains("config.yml was unreadable and has been reset to defaults"), reload);
        assertTrue(reload.contains("FloodPass reloaded."), reload);
        assertEquals("language: [en\n", TestServer.read(backups("broken")[0]));
        assertEquals(TestServer.bundled("config.yml"), TestServer.read(config()));
    }
}
