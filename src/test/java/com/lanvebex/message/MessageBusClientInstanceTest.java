/*
 * Checks that loading MessageBusClientInstance prints its broker URL and app id in the clear,
 * while the secret key shows only as a mask and its raw value never appears.
 */
package com.lanvebex.message;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MessageBusClientInstanceTest {

    @Test
    void loadingPrintsTheSettingsWithTheSecretMasked() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // Class.forName runs the class's static initialization, and only on first load. If
            // another test in the same JVM loaded the class first, nothing is printed here and the
            // assertions fail.
            Class.forName("com.lanvebex.message.MessageBusClientInstance");
        } finally {
            System.setOut(console);
        }
        String printed = out.toString();
        assertTrue(printed.contains("initProperties url:tcp://localhost:61616"));
        assertTrue(printed.contains("initProperties appId:lifecycle-events"));
        assertTrue(printed.contains("initProperties secretKey:****"));
        assertFalse(printed.contains("s3cret-key"));
    }
}
