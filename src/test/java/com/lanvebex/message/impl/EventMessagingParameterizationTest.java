/*
 * Tests the deployment parameter that switches event messaging. initParameter reads the current
 * setting into the args under the id events. deployParameter writes On or Off into the
 * emxSystem.properties page and sets the sendEventMessage trigger of document transactions to
 * Active or Inactive.
 */
package com.lanvebex.message.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.ootbConfiguration.deployment.itf.OtbParameterArgs;
import com.lanvebex.platform.host.PlatformHost;

import java.nio.file.Path;

import matrix.db.Context;
import matrix.db.PlatformData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventMessagingParameterizationTest {

    @TempDir
    static Path stateDir;

    @Test
    void deployTurnsEventMessagingOnAndOff() throws Exception {
        System.setProperty("platform.state", stateDir.resolve("state.json").toString());
        Context context = PlatformHost.context();
        EventMessagingParameterization parameter = new EventMessagingParameterization();
        OtbParameterArgs args = new OtbParameterArgs();
        // The trigger object's id is looked up once, so its current state can be read after each
        // deploy.
        String trigger = PlatformData.objectId("eService Trigger Program Parameters", "TypeDocumentTransaction", "sendEventMessage");

        parameter.initParameter(context, args);
        // With fresh platform data the parameter reads as Off.
        assertEquals("Off", args.getArgument("events"));

        args.setArgument("events", "On");
        parameter.deployParameter(context, args);
        assertTrue(PlatformData.root().getJsonObject("pages").getString("emxSystem.properties")
                .contains("emxFramework.EventMessaging.Enabled=On"));
        assertEquals("Active", PlatformData.object(trigger).getString("current"));

        args.setArgument("events", "Off");
        parameter.deployParameter(context, args);
        // Reading back after deploying Off shows that the property and the trigger state both went
        // back.
        parameter.initParameter(context, args);
        assertEquals("Off", args.getArgument("events"));
        assertEquals("Inactive", PlatformData.object(trigger).getString("current"));
    }
}
