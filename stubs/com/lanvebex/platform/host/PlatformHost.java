// Stand-in for the platform that loads this module, which no registry serves: it does the platform's part
// and no more, one command a run:
//   serve                                    serves MessageModeler at its @ApplicationPath (setting port, default 8080)
//   publish EVENT ID                         MessageConnector.sendEventMessage with one selected object
//   publish EVENT ID OBJECT_ID PREDICATE     ... with two business objects
//   publish EVENT ID {PAYLOAD} PREDICATE     ... with one selected object and a JSON payload
//   publish EVENT CID TYPE {PAYLOAD} PREDICATE  ... with an object id and a type
//   broker                                   an ActiveMQ broker at java.naming.provider.url, printing the events
//   events [On|Off]                          reads, or deploys, the parameter of EventMessagingParameterization
//   settings                                 loads MessageBusClientInstance
// Settings are system properties: platform.cloud, platform.user (default creator), platform.tenant (on the
// cloud, default T1), platform.publicURL, platform.state, MATRIXHOME, messaging.region, java.naming.provider.url.
package com.lanvebex.platform.host;

import com.lanvebex.message.MessageConnector;
import com.lanvebex.message.impl.EventMessagingParameterization;
import com.lanvebex.message.modeler.MessageModeler;
import com.lanvebex.ootbConfiguration.deployment.itf.OtbParameterArgs;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import jakarta.jms.Connection;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.ws.rs.ApplicationPath;

import java.io.StringReader;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public final class PlatformHost {

    private PlatformHost() {
    }

    public static void main(String[] args) throws Exception {
        switch (args.length > 0 ? args[0] : "") {
            case "serve" -> serve(Integer.getInteger("port", 8080)).join();
            case "publish" -> {
                publish(args);
                System.exit(0);
            }
            case "broker" -> broker(System.getProperty("java.naming.provider.url", "tcp://localhost:61616")).waitUntilStopped();
            case "events" -> events(args.length > 1 ? args[1] : null);
            case "settings" -> Class.forName("com.lanvebex.message.MessageBusClientInstance");
            default -> {
                System.err.println("usage: serve | publish EVENT ID [OBJECT_ID|{PAYLOAD} PREDICATE] | publish EVENT CID TYPE {PAYLOAD} PREDICATE"
                        + " | broker | events [On|Off] | settings");
                System.exit(2);
            }
        }
    }

    public static Server serve(int port) throws Exception {
        ServletContextHandler handler = new ServletContextHandler();
        String path = MessageModeler.class.getAnnotation(ApplicationPath.class).value();
        handler.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(MessageModeler.class))), path + "/*");
        Server server = new Server(port);
        server.setHandler(handler);
        server.start();
        System.out.println("Serving " + server.getURI().resolve(path.substring(1)));
        return server;
    }

    /** The context of a trigger: the user of the setting platform.user, with its tenant on the cloud. */
    public static Context context() throws Exception {
        Context context = new Context("");
        String user = System.getProperty("platform.user", "creator");
        if (UINavigatorUtil.isCloud(context)) {
            context.resetContext(user + "@@" + System.getProperty("platform.tenant", "T1"), "", null);
        } else {
            context.setUser(user);
            context.connect();
        }
        return context;
    }

    private static void publish(String[] args) throws Exception {
        Context context = context();
        String event = args[1];
        String url = MessageConnector.get3DSpaceURL(context);
        if (args.length == 6) {
            MessageConnector.sendEventMessage(context, event, args[2], args[3], json(args[4]), args[5]);
        } else if (args.length == 5 && args[3].startsWith("{")) {
            MessageConnector.sendEventMessage(context, event, url, select(context, args[2]), url, json(args[3]), url, args[4]);
        } else if (args.length == 5) {
            MessageConnector.sendEventMessage(context, event, url, new BusinessObject(args[2]), url, new BusinessObject(args[3]), url, args[4]);
        } else {
            MessageConnector.sendEventMessage(context, event, url, select(context, args[2]), url);
        }
    }

    private static BusinessObjectWithSelect select(Context context, String id) throws Exception {
        StringList selects = new StringList();
        selects.add("logicalid");
        selects.add("physicalid");
        selects.add("type");
        selects.add("policy");
        return BusinessObject.getSelectBusinessObjectData(context, new String[] { id }, selects, false).getElement(0);
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    public static BrokerService broker(String url) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();
        Connection connection = new ActiveMQConnectionFactory(url).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(session.createTopic("VirtualTopic.*.EventPublishing.>")).setMessageListener(message -> {
            try {
                System.out.println("Event on " + message.getJMSDestination() + " tenantId=" + message.getStringProperty("tenantId")
                        + ": " + ((TextMessage) message).getText());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        connection.start();
        System.out.println("Broker listening at " + url);
        return broker;
    }

    private static void events(String value) throws Exception {
        OtbParameterArgs args = new OtbParameterArgs();
        EventMessagingParameterization parameter = new EventMessagingParameterization();
        if (value != null) {
            args.setArgument(EventMessagingParameterization.parameterId, value);
            parameter.deployParameter(context(), args);
        }
        parameter.initParameter(context(), args);
        System.out.println(EventMessagingParameterization.parameterId + "=" + args.getArgument(EventMessagingParameterization.parameterId));
    }
}
