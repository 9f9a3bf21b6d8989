package com.dalvedex.floodpass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandInServer;

/**
 * FloodPass from target/classes, started on the stand-in server in a test's folder, with what the
 * server prints kept for the test to read.
 */
final class TestServer {
    final File folder;
    final StandInServer server;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private int mark;

    TestServer(File folder, String... without) throws Exception {
        this.folder = folder;
        server = new StandInServer(folder, new File("target/classes"), Arrays.asList(without),
                new PrintStream(printed, true, "UTF-8"));
        server.start();
        sinceMark();
    }

    /** Runs console lines and returns what was printed since the start or the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
        return sinceMark();
    }

    /** Advances the ticks and returns what was printed since the last call. */
    String tick(int ticks) {
        server.tick(ticks);
        return sinceMark();
    }

    String all() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    private String sinceMark() {
        String all = all();
        String since = all.substring(mark);
        mark = all.length();
        return since;
    }

    /** The bundled resource, as the plugin jar holds it. */
    static String bundled(String path) throws IOException {
        return read(new File("target/classes", path));
    }

    /** A file under the server folder's plugins/. */
    static File plugins(File folder, String path) {
        return new File(folder, "plugins/" + path);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
