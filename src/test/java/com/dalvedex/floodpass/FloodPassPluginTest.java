/*
 * Runs the whole plugin on a test server and checks only the text the server prints: the config
 * written on first start and the hook line, disabling when Floodgate is absent, the status
 * command, reload passing edited values on, tab completion of the one subcommand, and removing the
 * premium guard on disable. Each test assigns test, so ServerTest stops the server afterwards.
 */
package com.dalvedex.floodpass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Start, status, reload, tab completion and stop of FloodPass on the stand-in server. */
class FloodPassPluginTest extends ServerTest {
    @Test
    void firstStartWritesTheConfigAndLogsWhatIsHooked() throws Exception {
        test = new TestServer(folder);
        // With no config.yml present, the plugin writes the bundled text unchanged.
        assertEquals(TestServer.bundled("config.yml"), TestServer.read(TestServer.plugins(folder, "FloodPass/config.yml")));
        String log = test.all();
        assertTrue(log.contains("[FloodPass] Enabled on server StandInServer 1.0-standin"), log);
        assertTrue(log.contains("Hooked into AuthMe 1.0-standin and Floodgate 1.0-standin, auto sign-in enabled"), log);
    }

    @Test
    void withoutFloodgateThePluginNamesItAndIsDisabled() throws Exception {
        // The extra argument leaves the floodgate plugin out of the server.
        test = new TestServer(folder, "floodgate");
        assertTrue(test.all().contains("[SEVERE] [FloodPass] Required dependency Floodgate is missing"), test.all());
        assertFalse(test.server.getPluginManager().getPlugin("FloodPass").isEnabled());
        // With the plugin disabled, its command is unknown as well.
        assertTrue(test.run("floodpass").contains("Unknown command: floodpass"));
    }

    @Test
    void statusShowsTheConfiguredValues() throws Exception {
        // "  enabled: true" with two leading spaces matches the nested auto-register switch, so
        // status shows "Auto-register: off" while auto sign-in stays on.
        TestServer.write(TestServer.plugins(folder, "FloodPass/config.yml"), TestServer.bundled("config.yml")
                .replace("login-delay-ticks: 20", "login-delay-ticks: 40")
                .replace("  enabled: true", "  enabled: false"));
        test = new TestServer(folder);
        String status = test.run("floodpass");
        assertTrue(status.contains("FloodPass v1.0.0\nAuto sign-in: on\nLogin delay: 40 ticks\nAuto-register: off\n"
                + "Use /floodpass reload to reload the configuration."), status);
    }

    @Test
    void reloadHandsTheEditedConfigToEveryPart() throws Exception {
        File config = TestServer.plugins(folder, "FloodPass/config.yml");
        TestServer.write(config, TestServer.bundled("config.yml")
                .replace("premium-conflict-guard: true", "premium-conflict-guard: false"));
        test = new TestServer(folder);
        // Edited after start, so these three values reach the plugin only through reload: the
        // German reply shows the language, the status line the 60 ticks, and the dot prefix on the
        // Bedrock name the guard switched back on.
        TestServer.write(config, TestServer.read(config)
                .replace("login-delay-ticks: 20", "login-delay-ticks: 60")
                .replace("language: en", "language: de")
                .replace("premium-conflict-guard: false", "premium-conflict-guard: true"));

        assertTrue(test.run("floodpass reload").contains("FloodPass neu geladen."));
        assertTrue(test.run("floodpass").contains("Anmeldeverzögerung: 60 Ticks"));
        assertTrue(test.run("connect Steve_12 bedrock").contains(".Steve_12 joined the game"));
    }

    @Test
    void tabCompletionOffersReloadForTheFirstArgumentOnly() throws Exception {
        test = new TestServer(folder);
        // The trailing space makes an empty first argument, which still gets "reload"; any second
        // argument gets nothing.
        assertTrue(test.run("tab floodpass ").contains("Completions: reload"));
        assertTrue(test.run("tab floodpass re").contains("Completions: reload"));
        assertTrue(test.run("tab floodpass x").contains("Completions: (none)"));
        assertTrue(test.run("tab floodpass reload x").contains("Completions: (none)"));
    }

    @Test
    void disablingUnregistersThePremiumGuard() throws Exception {
        test = new TestServer(folder);
        test.server.getPluginManager().disablePlugin(test.server.getPluginManager().getPlugin("FloodPass"));
        // After disabling, the Bedrock name joins without the dot prefix that the guard would add.
        assertTrue(test.run("connect Steve_12 bedrock").contains("] Steve_12 joined the game"));
    }
}
