/*
 * Publishes an event on the cloud path through an ActiveMQ broker inside the JVM, then reads the
 * JMS message that comes out. It checks the message's tenant property and destination, and the
 * type, tenant, geo and event class in its JSON body. System properties choose cloud mode, tenant
 * T7 and the broker URL before the context is built.
 */
package com.lanvebex.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.platform.host.PlatformHost;

import jakarta.jms.Connection;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.nio.file.Path;

import matrix.db.BusinessObject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageConnectorCloudTest {

    /**
     * The vm transport starts an embedded, non-persistent broker without JMX on first connection.
     * The test sets this same URL as java.naming.provider.url, so the test's consumer and the
     * publisher reach that one broker without a network.
     */
    static final String BROKER = "vm://events?broker.persistent=false&broker.useJmx=false";

    @TempDir
    static Path stateDir;

    @Test
    void publishesTheEventToTheVirtualTopicWithItsTenant() throws Exception {
        System.setProperty("platform.state", stateDir.resolve("state.json").toString());
        System.setProperty("platform.cloud", "true");
        System.setProperty("platform.tenant", "T7");
        System.setProperty("java.naming.provider.url", BROKER);
        try (Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection()) {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The subscription must exist before the event is published, because a non-durable
            // topic consumer receives only messages sent after it was created. The wildcard
            // matches any topic name under VirtualTopic.
            var consumer = session.createConsumer(session.createTopic("VirtualTopic.>"));

            MessageConnector.sendEventMessage(PlatformHost.context(), "Created", "http://host/space",
                    new BusinessObject("2001.1.1.1"), "http://host/space", new BusinessObject("2001.1.1.3"), "http://host/space", "references");

            // Waits up to ten seconds. On timeout receive returns null, so the next line throws a
            // NullPointerException instead of failing an assertion.
            TextMessage message = (TextMessage) consumer.receive(10_000);
            assertEquals("T7", message.getStringProperty("tenantId"));
            assertTrue(message.getJMSDestination().toString().endsWith(".eventapp.euw1.stageEvent"));
            JsonObject event = Json.createReader(new StringReader(message.getText())).readObject();
            // The event name comes through with its first letter lowercased, so Created is
            // expected as created.
            assertEquals("created", event.getString("type"));
            assertEquals("T7", event.getJsonObject("metadata").getString("tenantId"));
            assertEquals("euw1", event.getJsonObject("metadata").getString("geoId"));
            assertEquals("Engineering Item", event.getJsonObject("data").getString("eventClass"));
        }
    }
}
