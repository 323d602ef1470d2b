/*
 * Calls the changeState REST endpoint over HTTP on a Jetty server started once for the class, then
 * reads the lifecycle trigger's state from the platform data after each call. A tenant query and a
 * TriggerAction body switch the publishLifecycleEvents trigger. A missing tenant or an empty body
 * gives status 500 and leaves the trigger as it was.
 */
package com.lanvebex.message.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.platform.host.PlatformHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import matrix.db.Context;
import matrix.db.PlatformData;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageServiceTest {

    @TempDir
    static Path stateDir;
    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        System.setProperty("platform.state", stateDir.resolve("state.json").toString());
        // Port 0 lets Jetty pick a free port, and post reads the actual address back through
        // getURI.
        server = PlatformHost.serve(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpResponse<String> post(String query, String body) throws Exception {
        // Resolving a relative path against the server's base URI, which ends in a slash, appends
        // the endpoint path and the query.
        URI uri = server.getURI().resolve("resources/v1/application/lifecycle/events/changeState" + query);
        HttpRequest request = HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    static String triggerState() throws Exception {
        return PlatformData.object(PlatformData.objectId("eService Trigger Program Parameters",
                "TypeAllLifecycleTransactionEvent", "publishLifecycleEvents")).getString("current");
    }

    @Test
    void changeStateSwitchesTheTriggerOnPremiseAndOnTheCloud() throws Exception {
        // The session count is taken first, so the last assertion can show that the two calls
        // leave no extra session open.
        int openSessions = Context.openSessions();
        HttpResponse<String> active = post("?tenant=onPremise", "{\"TriggerAction\":\"Active\"}");
        assertEquals(200, active.statusCode());
        assertTrue(active.body().contains("success"));
        assertEquals("Active", triggerState());

        // With tenant T1 the call takes the cloud path and sets the trigger Inactive again.
        assertEquals(200, post("?tenant=T1&lang=en", "{\"TriggerAction\":\"Inactive\"}").statusCode());
        assertEquals("Inactive", triggerState());
        assertEquals(openSessions, Context.openSessions());
    }

    @Test
    void noTenantOrNoBodyLeavesTheTrigger() throws Exception {
        // Without a tenant query the call fails with 500 and the trigger keeps its state.
        assertEquals(500, post("", "{\"TriggerAction\":\"Active\"}").statusCode());
        assertEquals("Inactive", triggerState());

        HttpResponse<String> empty = post("?tenant=onPremise", "");
        assertEquals(500, empty.statusCode());
        // An empty body also fails with 500, and the response names the failure in its text.
        assertTrue(empty.body().contains("Event settings not updated"));
        assertEquals("Inactive", triggerState());
    }
}
