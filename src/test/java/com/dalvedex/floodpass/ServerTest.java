package com.dalvedex.floodpass;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** A test that starts FloodPass on the stand-in server in its own folder and stops it after. */
abstract class ServerTest {
    @TempDir
    File folder;
    TestServer test;

    @AfterEach
    void stop() {
        if (test != null) {
            test.server.stop();
        }
    }
}
