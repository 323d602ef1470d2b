/*
 * Tests the on-premise path of MessageConnector, where an event goes to EVPMessageResource instead
 * of a broker. The received helper captures standard output while a publication runs and hands
 * back the JSON that the API printed, so each test can parse it. One context is connected once for
 * the class, after the state file property is set. The cases cover an event with a JSON payload,
 * an event between two business objects, the mapping from URLs and types to event classes and base
 * URIs, and an Internal Note object that publishes nothing when passed as a selected object.
 */
package com.lanvebex.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.eventpublishing.messaging.common.EVPMessageResource;
import com.lanvebex.platform.host.PlatformHost;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageConnectorOnPremiseTest {

    @TempDir
    static Path stateDir;
    static Context context;

    @BeforeAll
    static void connect() throws Exception {
        // Set before the first context is built, so that this class's platform data lives in the
        // class's own temporary directory.
        System.setProperty("platform.state", stateDir.resolve("state.json").toString());
        context = PlatformHost.context();
    }

    /** Runs a publication and answers what the event-publishing API printed that it received. */
    static String received(Runnable publication) {
        // Only the first output line starting with the RECEIVED prefix counts, and the prefix is
        // cut off. MQL trace lines and other output are skipped, and null comes back when nothing
        // was received.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            publication.run();
        } finally {
            System.setOut(console);
        }
        return out.toString().lines().filter(line -> line.startsWith(EVPMessageResource.RECEIVED))
                .map(line -> line.substring(EVPMessageResource.RECEIVED.length())).findFirst().orElse(null);
    }

    static StringList selects() {
        StringList selects = new StringList();
        selects.add("physicalid");
        selects.add("type");
        return selects;
    }

    @Test
    void publishesTheEventThroughTheEventPublishingApi() throws Exception {
        JsonObject payload = Json.createObjectBuilder().add("state", "Released").build();
        var document = BusinessObject.getSelectBusinessObjectData(context, new String[] { "2001.1.1.3" }, selects(), false).getElement(0);
        // A Runnable lambda cannot throw checked exceptions, so this overload declares none. The
        // BusinessObject overload called below is wrapped in a try.
        String event = received(() -> MessageConnector.sendEventMessage(context, "StatusChanged", "http://host/space", document,
                "http://host/space", payload, "http://host/space", "changed"));

        JsonObject message = Json.createReader(new StringReader(event)).readObject();
        // StatusChanged is expected as statusChanged, with only the first letter lowercased.
        assertEquals("statusChanged", message.getString("type"));
        assertEquals("http://host/space", message.getString("source"));
        JsonObject data = message.getJsonObject("data");
        assertEquals("Document", data.getString("eventClass"));
        assertEquals("creator", data.getString("user"));
        assertEquals("Leader.Company.Default", data.getString("authorization"));
        assertEquals("changed", data.getString("predicate"));
        // The payload is expected back unchanged as the event's object.
        assertEquals(payload, data.getJsonObject("object"));
        // The subject is object 2001.1.1.3. The same identifier is expected below as the object of
        // the second event, which also uses 2001.1.1.3.
        assertEquals("/resources/v1/modeler/documents/8E2D4B0000000002B1C2D3E4F5A60003",
                data.getJsonObject("subject").getString("relativePath"));

        String related = received(() -> {
            try {
                MessageConnector.sendEventMessage(context, "Created", "http://host/space", new BusinessObject("2001.1.1.2"),
                        "http://host/space", new BusinessObject("2001.1.1.3"), "http://host/space", "references");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        data = Json.createReader(new StringReader(related)).readObject().getJsonObject("data");
        assertEquals("references", data.getString("predicate"));
        assertEquals("8E2D4B0000000002B1C2D3E4F5A60003", data.getJsonObject("object").getString("identifier"));
    }

    @Test
    void resolvesTheSubjectReference() throws Exception {
        // The engineering item path is expected to give Engineering Item even though the type
        // passed is Part. The work order operation path with type Operation gives Operation.
        assertEquals("Engineering Item", MessageConnector.mapPublicResourceURLToEventClass("/resources/v1/modeler/dseng/dseng:EngItem/1", "Part"));
        assertEquals("Operation", MessageConnector.mapPublicResourceURLToEventClass("/resources/v1/modeler/WorkOrderOperation/1", "Operation"));
        // x:a/y:b becomes a:b: the part up to each colon is dropped and the slash becomes a colon.
        // An id without that form, such as AB12, comes back unchanged.
        assertEquals("a:b", MessageConnector.checkAndConvertInternalCIDtoExternalCID("x:a/y:b"));
        assertEquals("AB12", MessageConnector.checkAndConvertInternalCIDtoExternalCID("AB12"));

        // Custom Part is expected to give the engineering item template with a {PID} placeholder.
        // Internal Note gives the marker NONE and Custom Extension gives null.
        assertEquals("/resources/v1/modeler/dseng/dseng:EngItem/{PID}", MessageConnector.getBaseResourceURI(context, "Custom Part"));
        assertEquals("NONE", MessageConnector.getBaseResourceURI(context, "Internal Note"));
        assertNull(MessageConnector.getBaseResourceURI(context, "Custom Extension"));

        // The converted id AB:CD takes the place of {PID} in Custom Part's template.
        JsonObject reference = MessageConnector.getObjectReferenceJson(context, "x:AB/y:CD", "Custom Part", "http://host/space");
        assertEquals("/resources/v1/modeler/dseng/dseng:EngItem/AB:CD", reference.getString("relativePath"));

        var note = BusinessObject.getSelectBusinessObjectData(context, new String[] { "2001.1.1.4" }, selects(), false).getElement(0);
        // For this selected object no event reaches the API, so nothing is printed and received
        // returns null.
        assertNull(received(() -> MessageConnector.sendEventMessage(context, "Created", "http://host/space", note, "http://host/space")));
        String byId = received(() -> {
            try {
                MessageConnector.sendEventMessage(context, "Created", "2001.1.1.4", "Internal Note", Json.createObjectBuilder().build(), null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Sent by id and type instead, the event still goes out, carrying an empty relativePath.
        assertTrue(byId.contains("\"relativePath\":\"\""));
    }
}
