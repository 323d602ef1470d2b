/*
 * Builds event messages that describe a change to a business object and publishes them. The public
 * sendEventMessage overloads turn their input into reference JSON for a subject, and optionally a
 * related object, through getObjectReferenceJson. That method resolves the type's public resource
 * path through a dictionary and caches it. The innermost overload wraps the references in an
 * envelope with id, time and metadata. On-premise it passes the JSON string to a class loaded by
 * reflection. On cloud it sends a persistent JMS text message to a topic named from the region,
 * and getObjectReferenceJson's failures aside, a failed send is rescheduled on a shared pool every
 * 50 seconds for up to 100 retries. Static caches for resource paths, tenant URLs, the region and
 * the cloud flag are shared by all threads.
 */
package com.lanvebex.message;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.restServices.DiscoveryServices;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;
import matrix.util.UUID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MessageConnector implements Closeable {
	/**
	 * Gate for the cloud branch. Only the exact value "On" lets that branch build and send
	 * messages.
	 */
	private static String frameworkEnabled = "On";

	/**
	 * Sent unchanged as indexSource in the metadata of both the on-premise and the cloud message.
	 */
	private static final String _indexSourceValue = "EV6MTNDB";
	private static final String _3DSpace = "3DSpace";
	private static final String _specVersion = "1.0.0";
	private static final String _eventClass = "eventClass";
	private static final String _eventType = "eventType";
	private static final String _eventTime = "eventTime";
	private static final String _serviceName = "serviceName";
	private static final String _user = "user";
	private static final String _accessAuthorization = "authorization";
	private static final String _subject = "subject";
	private static final String _predicate = "predicate";
	private static final String _object = "object";
	private static final String _serviceId = "serviceId";
	private static final String _geoId = "geoId";
	private static final String _tenantId = "tenantId";
	private static final String _indexSource = "indexSource";
	private static final String _specversion = "specversion";
	private static final String _source = "source";
	private static final String _type = "type";
	private static final String _id = "id";
	private static final String _physicalid = "physicalid";
	private static final String _time = "time";
	private static final String _timestamp = "timestamp";
	private static final String _metadata = "metadata";
	private static final String _contenttype = "contenttype";
	private static final String _appjson = "application/json";
	private static final String _data = "data";
	private static final String _identifier = "identifier";
	private static final String _relativePath = "relativePath";
	private static final String _region = "region";

	/**
	 * Read lazily under the class lock on the first cloud send and reused afterwards. It also
	 * fills {regionId} in the topic name.
	 */
	private static String _geo = null;

	/**
	 * sendEventToTopic fills both placeholders, and each becomes "*" when its value is empty.
	 */
	private static final String _destinationTemplate = "VirtualTopic.3dsinternal.EventPublishing.{serviceName}.eventapp.{regionId}.stageEvent";
	private static final String _destinationType = "topic";


	/**
	 * Formats the event time in the JVM's default zone and appends a numeric zone offset such as
	 * +0100.
	 */
	private static final DateTimeFormatter _formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneId.systemDefault());

	private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json
	.createBuilderFactory(null);

	private static final XLogger _log = XLoggerFactory.getXLogger("LifecycleEventProcessing");


	private static IPLMDictionaryPublicFactory dictionaryFactory = null;
	private static IPLMDictionaryPublicItf dictionary=null;

	/**
	 * Maps a type name to its public resource path, or to "NONE" when the resolved out-of-the-box
	 * type has a blank URI. A Hashtable is used, so reads made outside the lock are still
	 * synchronised for each call.
	 */
	private static Hashtable<String, String> _resourceVisibilityCache = new Hashtable<String, String>();

	/**
	 * Cloud flag, stored as the string form of a boolean. It stays null after a failed check, so
	 * the next call tries again.
	 */
	private static String isCloud = null;

	/**
	 * Shared pool of five threads that runs the delayed retries scheduled by retryOnFailure.
	 */
	public static ScheduledExecutorService sendMessageRetryThread = Executors.newScheduledThreadPool(5);




	public static void sendEventMessage(final Context ctx,
			final String eventName,
			final String eventSource,
			final BusinessObject objectSubject,
			final String eventSourceServiceURL,
			final BusinessObject objectObject,
			final String eventSourceObjectServiceURL,
			final String predicate) throws Exception {

		StringList slRet = new StringList();
		slRet.add("logicalid");
		slRet.add("physicalid");
		slRet.add("type");
		slRet.add("policy");

		// Both objects are read in one query. The subject is element 0 and the object is element 1
		// because of the order of the ids in the array.
		BusinessObjectWithSelectList bsList = BusinessObject.getSelectBusinessObjectData(ctx, new String[] { objectSubject.getObjectId(ctx),objectObject.getObjectId(ctx) }, slRet, false);

		BusinessObjectWithSelect subjectBoWS 	= bsList.getElement(0);
		BusinessObjectWithSelect objectBoWS  	= bsList.getElement(1);

		// Because this payload is empty, the presence of the related object alone decides whether
		// the event carries a predicate and an object.
		JsonObject subjectPayload = Json.createObjectBuilder().build();

		sendEventMessage(ctx,
		eventName,
		eventSource,
		subjectBoWS,
		eventSourceServiceURL,
		objectBoWS,
		subjectPayload,
		eventSourceObjectServiceURL,
		predicate);
	}

	/**
	 * Passes null as the related object, so subjectPayload alone decides whether the message
	 * carries a predicate and an object. An empty payload gives an event about the subject only.
	 */
	public static void sendEventMessage(final Context ctx,
			final String eventName,
			final String eventSource,
			final BusinessObjectWithSelect subjectBoWS,
			final String eventSourceServiceURL,
			final JsonObject subjectPayload,
			final String eventSourceObjectServiceURL,
			final String predicate) {

		sendEventMessage(ctx,
		eventName,
		eventSource,
		subjectBoWS,
		eventSourceServiceURL,
		null,
		subjectPayload,
		eventSourceObjectServiceURL,
		predicate);
	}

	public static void sendEventMessage(final Context ctx, String eventName,
			final String eventSource,
			final BusinessObjectWithSelect subjectBoWS,
			final String eventSourceServiceURL) {

		// Event about the subject only: no related object, an empty payload and no predicate.
		JsonObject subjectPayload = JSON_BUILDER_FACTORY.createObjectBuilder().build();
		sendEventMessage(ctx,
		eventName,
		eventSource,
		subjectBoWS,
		eventSourceServiceURL,
		null,
		subjectPayload,
		null,
		null);
	}

	/**
	 * Internal method used by the public sendEventMessage methods taking business objects.
	 * Builds the reference JSON of the subject (and of the related object, if any) and sends the event.
	 * @param subjectBoWS
	 * @param eventSourceServiceURL
	 * @param objectBoWS the related object referenced via a predicate to subject (optional)
	 * @param subjectPayload ( optional)
	 * @param eventSourceObjectServiceURL
	 */
	private static void sendEventMessage(final Context ctx, String eventName, final String eventSource,
			final BusinessObjectWithSelect subjectBoWS,
			final String eventSourceServiceURL, final BusinessObjectWithSelect objectBoWS,
			final JsonObject subjectPayload, final String eventSourceObjectServiceURL,
			final String predicate) {
		// Any exception raised while resolving the references is logged here and not rethrown.
		try {
			boolean rightsFetchedForPayload = false;

			// we create data payload only if the object exists OR we've detected some attributes
			if( (objectBoWS != null) || (subjectPayload.isEmpty() == false) ) {
				rightsFetchedForPayload = true;
			}

			boolean withObjectBoWs = objectBoWS != null;
			JsonObject objectBoMeta = null;

			JsonObject  subjectMeta = getObjectReferenceJson( ctx,  subjectBoWS,  eventSourceServiceURL);
			// A null subject reference, meaning the type has no public path, drops the event
			// without sending anything.
			if(subjectMeta != null) {
				// The related object's reference is resolved only when an object was passed and a
				// payload is wanted.
				if( (rightsFetchedForPayload == true) && (withObjectBoWs == true) ) {
					objectBoMeta = getObjectReferenceJson(ctx, objectBoWS, eventSourceObjectServiceURL);
				}
				sendEventMessage(ctx, eventName,
				eventSource,
				subjectMeta,
				eventSourceServiceURL,
				objectBoMeta,
				subjectPayload,
				eventSourceObjectServiceURL,
				predicate);
			}
		} catch (Exception e) {
			_log.error("Event Publishing : Exception occured while sending event to virtual topic " + e.getMessage());
			e.printStackTrace();
		}
		_log.debug("Event Publishing : send event message end");
	}


	/**
	 * Internal method building the event message from the reference JSON of the subject and sending it,
	 * either through the on-premise event publishing API or to the cloud virtual topic.
	 * @param subjectMeta the reference JSON of the subject, the source of the event
	 * @param eventSourceServiceURL
	 * @param objectBoMeta the reference JSON of the related object (optional)
	 * @param subjectPayload ( optional) sent as "object" together with the predicate when not empty and no related object is given
	 * @param eventSourceObjectServiceURL
	 */
	private static void sendEventMessage(final Context ctx, String eventName,
			final String eventSource,
			final JsonObject subjectMeta,
			final String eventSourceServiceURL,
			final JsonObject objectBoMeta,
			final JsonObject subjectPayload, final String eventSourceObjectServiceURL,
			final String predicate) {

		// Tenant, user and the active security context are read before choosing a branch, because
		// both message shapes carry them.
		String tenant = ctx.getTenant();
		String user = ctx.getUser();
		String authorization = PersonUtil.getActiveSecurityContext(ctx);

		boolean withPayload = false;
		// we create data payload only if the related object exists or some attributes were passed
		if( (objectBoMeta != null) || ((subjectPayload != null) && (subjectPayload.isEmpty() == false)) ) {
			withPayload = true;
		}

		if(subjectMeta != null) {
			// The event class comes from the subject's relativePath and falls back to its type.
			// Both keys are set by each getObjectReferenceJson variant.
			String eventClass = mapPublicResourceURLToEventClass(subjectMeta.getString(_relativePath), subjectMeta.getString(_type));

			// Only these two names are rewritten to lower camel case. Any other name is sent as it
			// was given.
			if (eventName.equals("Created"))
				eventName = "created";
			else if (eventName.equals("StatusChanged"))
				eventName = "statusChanged";

			JsonObject eventData = null;

			// A single reading of the clock feeds eventTime, time and timestamp, so the three
			// values agree.
			long eventTime = System.currentTimeMillis();
			Date eventDate = new Date(eventTime);
			String eventId = UUID.getNewUUIDHEXString();

			JsonObject metadata = null;
			JsonObject eventMessage = null;
			// The on-premise path returns after this block whether or not the reflective call
			// succeeds.
			if(checkIfCloud(ctx) ==  false)
			{
				_log.info("On - premise....sending event...");
				try {
					if(withPayload == false) {
						eventData = JSON_BUILDER_FACTORY.createObjectBuilder()
						.add(_eventClass, eventClass)
						.add(_eventType, eventName)
						.add(_eventTime, eventTime)
						.add(_user, user)
						.add(_accessAuthorization, authorization)
						.add(_subject, subjectMeta)
						.build();
					} else {
						// When both are available, the related object's reference takes precedence
						// over the payload as the value of object.
						eventData = JSON_BUILDER_FACTORY
						.createObjectBuilder().add(_eventClass, eventClass)
						.add(_eventType, eventName)
						.add(_eventTime, eventTime)
						.add(_user, user)
						.add(_accessAuthorization, authorization)
						.add(_subject, subjectMeta)
						.add(_predicate, predicate)
						.add(_object, objectBoMeta != null ? objectBoMeta : subjectPayload)
						.build();
					}



					// On-premise metadata carries only the index source. The cloud variant adds
					// service, region and tenant.
					metadata = JSON_BUILDER_FACTORY.createObjectBuilder().add(_indexSource,_indexSourceValue)
					.build();

					eventMessage = JSON_BUILDER_FACTORY.createObjectBuilder().add(_specversion, _specVersion)
					.add(_source, eventSource).add(_type, eventName)
					.add(_id, eventId)
					.add(_time, _formatter.format(eventDate.toInstant()))
					.add(_timestamp, eventTime).add(_metadata, metadata)
					.add(_contenttype,_appjson).add(_data, eventData)
					.build();

					System.out.println(">>>>>sendEventMessage: sending final message:"+eventMessage.toString());
					_log.info("OnPremise....calling API...");
					// The target class must expose a static sendAppEvents(String), because invoke
					// passes null as the instance. Any lookup or invocation error is printed and
					// swallowed.
					Class<?> messageClass =  Class.forName("com.lanvebex.eventpublishing.messaging.common.EVPMessageResource");
					Method method = messageClass.getMethod("sendAppEvents", String.class);
					method.invoke(null, eventMessage.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

			try {
				// The lock lets only one thread set _geo. A missing messaging.region property
				// makes trim throw, and the catch then stores the fixed fallback value.
				synchronized (MessageConnector.class) {
					if (_geo == null) {
						//init region from system property
						try {
							_geo = System.getProperty("messaging.region").trim();
							_log.info("Event Publishing : Getting region from System file "+_geo);
						}catch(Exception e) {
							_log.error("Error while reading from file..."+ e.getMessage());
							_geo="euw1";
						}
					}
				}

				// With the flag set to anything but "On", the cloud branch builds nothing and
				// sends nothing.
				if("On".equals(MessageConnector.frameworkEnabled)) {

					if(withPayload == false) {
						eventData = JSON_BUILDER_FACTORY.createObjectBuilder()
						.add(_eventClass, eventClass)
						.add(_eventType, eventName)
						.add(_eventTime, eventTime)
						.add(_serviceName, _3DSpace)
						.add(_user, user)
						.add(_accessAuthorization, authorization)
						.add(_subject, subjectMeta)
						.build();
					} else {

						eventData = JSON_BUILDER_FACTORY
						.createObjectBuilder().add(_eventClass, eventClass)
						.add(_eventType, eventName)
						.add(_eventTime, eventTime)
						.add(_serviceName, _3DSpace)
						.add(_user, user)
						.add(_accessAuthorization, authorization)
						.add(_subject, subjectMeta)
						.add(_predicate, predicate)
						.add(_object, objectBoMeta != null ? objectBoMeta : subjectPayload)
						.build();
					}



					// The tenant here is read again from the context. It matches the tenant that
					// is later set as the message property.
					metadata = JSON_BUILDER_FACTORY.createObjectBuilder()
					.add(_serviceId, _3DSpace)
					.add(_geoId, _geo)
					.add(_tenantId, ctx.getTenant())
					.add(_indexSource,_indexSourceValue)
					.build();

					eventMessage = JSON_BUILDER_FACTORY.createObjectBuilder().add(_specversion, _specVersion)
					.add(_source, eventSource).add(_type, eventName)
					.add(_id, eventId)
					.add(_time, _formatter.format(eventDate.toInstant()))
					.add(_timestamp, eventTime).add(_metadata, metadata)
					.add(_contenttype,_appjson).add(_data, eventData)
					.build();

					_log.info("Event Publishing : >>>>>sendEventMessage: sending final message:"+eventMessage.toString());

					// When ADL_ODT_IN is set, the message is built and logged but not sent.
					// Otherwise the first attempt starts with the counter at 0.
					if(System.getenv("ADL_ODT_IN") == null)
					{
						//online
						sendEventToTopic(tenant, eventMessage, 0);
					}
					_log.info("Event Publishing :>>>>>sendEventMessage: sent...");
				}
			} catch (Exception e) {
				_log.error("Event Publishing : Exception occured while sending event to virtual topic " + e.getMessage());
				e.printStackTrace();
			}
		}
		_log.debug("Event Publishing : send event message end");
	}

	/**
	 * Resolves a type's public resource path by walking up the dictionary hierarchy to the first
	 * out-of-the-box class and taking its URI. The result is cached as the path or as "NONE". When
	 * no out-of-the-box ancestor exists, null is returned and not cached, so the walk is repeated
	 * on every call for that type.
	 */
	public static String getBaseResourceURI(Context ctx, String type) throws Exception {
		String typeUsedToResolve = type;

		String resourcePath = _resourceVisibilityCache.get(type);
		if(resourcePath==null)
		{
			synchronized (MessageConnector.class){
				// The dictionary is created lazily, under the class lock, on the first cache miss.
				if(dictionaryFactory == null || dictionary == null)
				{
					dictionaryFactory = new IPLMDictionaryPublicFactory();
					dictionary=dictionaryFactory.getDictionary();
				}


				IPLMDictionaryPublicEntityItf dictionaryClass = dictionary.getClass(ctx, typeUsedToResolve );


				// walk up the type hierarchy until an out-of-the-box type is reached
				while(dictionaryClass.isOOTB(ctx) == false)
				{
					// A null parent ends the walk with an empty name, which makes the method
					// return null below.
					dictionaryClass = dictionaryClass.getParent(ctx);
					if(dictionaryClass == null)
					{
						typeUsedToResolve="";
						break;
					}
					typeUsedToResolve = dictionaryClass.getName();
				}

				if(typeUsedToResolve == null || typeUsedToResolve.length() < 1) {
					return resourcePath;
				}

				// A blank URI is stored as "NONE" so that later calls skip the dictionary walk.
				// The select-based getObjectReferenceJson treats both null and "NONE" as not
				// public.
				String ootbResourceURI=dictionaryClass.getPublicResourceURI(ctx);
				if(!ootbResourceURI.trim().isEmpty()) {
					resourcePath = ootbResourceURI;
					_resourceVisibilityCache.put(type,ootbResourceURI);

				}
				else
				{
					_resourceVisibilityCache.put(type,"NONE");
					resourcePath="NONE";
				}

			}

		}
		return resourcePath;
	}

	/**
	 * Builds the reference from the selected physicalid and type. It returns null when the type
	 * has no public path, and callers then skip the event.
	 */
	public static JsonObject getObjectReferenceJson(Context ctx, BusinessObjectWithSelect busObjectWS,  final String objectSourceURL) throws Exception {


		String subjectRevId  = busObjectWS.getSelectData(_physicalid); 
		String subjectType = busObjectWS.getSelectData(_type);

		String resourcePath = getBaseResourceURI(ctx,subjectType);

		if (UIUtil.isNullOrEmpty(resourcePath) || resourcePath.equals("NONE")) {
			System.out.println("ERROR: resourcePath is null, this is not a public resource:"+subjectRevId +"   type:"+subjectType);
			return null;
		}
		// Replaces a trailing {…} segment that contains no slash with the physical id. For
		// example, /things/{pid} with id P1 becomes /things/P1. A path without a trailing
		// placeholder is kept unchanged.
		String relativePath = resourcePath.replaceAll("\\{[^\\/]+\\}$", subjectRevId );

		JsonObject links = JSON_BUILDER_FACTORY.createObjectBuilder()
		.add("source", objectSourceURL) // current appliance (service?)
		.add("type", subjectType)
		.add("identifier", subjectRevId) // identifier = CID
		.add("relativePath", relativePath)
		.build();
		return links;
	}

	/**
	 * Picks a label from the first substring that matches, in the fixed order below, and otherwise
	 * returns the type. The order matters: a path containing both "changeaction" and "changeorder"
	 * maps to Change. Paths containing "WorkOrderOperation" skip Work Order and fall through to
	 * the later tests.
	 */
	public static String mapPublicResourceURLToEventClass(String relativePath, String subjectType) {

		String eventClass = subjectType;

		// map popular resources
		if (relativePath.contains("dseng:EngItem")) {
			eventClass = "Engineering Item";
		} else if (relativePath.contains("changeaction")) {
			eventClass = "Change";
		} else if (relativePath.contains("changeorder")) {
			eventClass = "Change Order";
		} else if (relativePath.contains("changerequest")) {
			eventClass = "Change Request";
		} else if (relativePath.contains("MfgItem")) {
			eventClass = "Manufacturing Item";
		} else if (relativePath.contains("MfgProcess")) {
			eventClass = "Manufacturing Process";
		} else if (relativePath.contains("dsxcad:Representation")) {
			eventClass = "dsxcad";
		} else if (relativePath.contains("WorkOrder")
		&& !relativePath.contains("WorkOrderOperation")) {
			eventClass = "Work Order";
		} else if (relativePath.contains("dsengpip:Part")) {
			eventClass = "dsengpip:Part";
		} else if (relativePath.contains("dsengpip:Routable")) {
			eventClass = "dsengpip:Routable";
		} else if (relativePath.contains("dsengpip:Spool")) {
			eventClass = "dsengpip:Spool";
		} else if (relativePath.contains("dsenghvac:Part")) {
			eventClass = "dsenghvac:Part";
		} else if (relativePath.contains("dsenghvac:Routable")) {
			eventClass = "dsenghvac:Routable";
		} else if (relativePath.contains("dsenghvac:Spool")) {
			eventClass = "dsenghvac:Spool";
		} else if (relativePath.contains("dsengelec:HarnessGeom")) {
			eventClass = "dsengelec:HarnessGeom";
		} else if (relativePath.contains("dsengelec:BranchGeom")) {
			eventClass = "dsengelec:BranchGeom";
		} else if (relativePath.contains("dsengelec:Cable")) {
			eventClass = "dsengelec:Cable";
		} else if (relativePath.contains("dsengelec:System")) {
			eventClass = "dsengelec:System";
		} else if (relativePath.contains("dsengisl:Insulation")) {
			eventClass = "dsengisl:Insulation";
		} else if (relativePath.contains("/resources/v1/modeler/documents/")) {
			eventClass = "Document";
		}
		return eventClass;
	}


	/**
	 * Does nothing. The connection and session in sendEventToTopic are closed after each send by
	 * try-with-resources.
	 */
	@Override
	public void close() {
	}

	/**
	 * An unset or failed check reads as false, because Boolean.valueOf(null) is false, so messages
	 * then take the on-premise path.
	 */
	private static boolean checkIfCloud(Context context) {
		if (isCloud == null) {
			try {
				isCloud=String.valueOf(UINavigatorUtil.isCloud(context));
			} catch (FrameworkException e) {
				_log.error("Exception while making isCloud check.");
			}
		}
		return Boolean.valueOf(isCloud);
	}

	/**
	 * Sends the event message to the event publishing virtual topic. On failure the send
	 * is rescheduled through retryOnFailure.
	 * 
	 * @param tenant
	 *            the tenant, set as message property
	 * @param eventMessage
	 *            the event to send
	 * @param curReattempt
	 *            0 to start with when new
	 * */
	public static void sendEventToTopic(String tenant,
			JsonObject eventMessage, 
			int curReattempt) {
		// The counter is raised before the attempt, so the first send runs as attempt 1 and each
		// failure passes the raised count to retryOnFailure.
		curReattempt++;
		ConnectionFactory connectionFactory;
		MessageProducer producer = null;
		try {
			// The factory is looked up through JNDI on every call. A failed lookup schedules a
			// retry instead of throwing.
			InitialContext ctx = new InitialContext();
			connectionFactory = (ConnectionFactory) ctx
			.lookup("java:comp/env/MOMConnectionFactory");
			ctx.close();
		} catch (Exception e1) {
			_log.error("Event Publishing : Exception in connectionFactory " + e1.getMessage());
			e1.printStackTrace();
			retryOnFailure(tenant, eventMessage, curReattempt);
			return;
		}
		_log.debug("Event Publishing : connection factory created");

		// Connection and session are opened for a single message and closed when the send finishes
		// or fails.
		try (Connection connection = connectionFactory.createConnection()) {
			_log.debug("Event Publishing : connection created");
			try (Session session = connection.createSession(false,
			Session.AUTO_ACKNOWLEDGE)) {
				_log.debug("Event Publishing : session created");
				if (producer == null) {
					// The producer has no fixed destination, so the destination is supplied on
					// send. Messages are sent as persistent.
					producer = session.createProducer(null);
					producer.setDeliveryMode(DeliveryMode.PERSISTENT);
				}
				TextMessage message = session.createTextMessage(eventMessage.toString());
				// The tenant travels as a string message property next to the JSON body.
				message.setStringProperty(_tenantId, tenant);

				String destinationName = _destinationTemplate;
				if (UIUtil.isNullOrEmpty(_3DSpace)) {
					destinationName = destinationName.replace("{serviceName}", "*");
				} else {
					destinationName = destinationName.replace("{serviceName}", _3DSpace);
				}

				// With _geo empty, for example, the name ends in .eventapp.*.stageEvent.
				if (UIUtil.isNullOrEmpty(_geo)) {
					destinationName = destinationName.replace("{regionId}", "*");
				} else {
					destinationName = destinationName.replace("{regionId}", _geo);
				}
				_log.debug("Event Publishing : sending message");
				Destination destination;
				// Destination creation and send are serialised across threads by the class lock.
				// The type constant is "topic", so createTopic is the branch that runs.
				synchronized (MessageConnector.class) {
					if (_destinationType.equals("queue")) {
						destination = session.createQueue(destinationName);
					} else {
						destination = session.createTopic(destinationName);
					}
					producer.send(destination, message);
					_log.info("Event Publishing : message sent");
				}
			}
		} catch (JMSException jmse) {
			_log.error("Event Publishing : JMS Exception occured while sending event: " + jmse.getMessage());
			jmse.printStackTrace();
			// JMS and other exceptions are handled the same way: logged, then retried.
			retryOnFailure(tenant, eventMessage, curReattempt);
		} catch (Exception e) {
			_log.error("Event Publishing : Exception occured while sending event: " + e.getMessage());
			e.printStackTrace();
			retryOnFailure(tenant, eventMessage, curReattempt);
		}
	}

	/**
	 * retry sending the event message to the topic
	 * 
	 * @param tenant
	 *            the tenant
	 * @param eventMessage
	 *            the event to send
	 * @param curReattempt
	 */
	private static void retryOnFailure(String tenant, JsonObject eventMessage, int curReattempt) {

		// Counts above 100 discard the event. Since attempts start at 1, a message is tried at
		// most 101 times before it is dropped.
		if (curReattempt > 100) {
			_log.error("Event Publishing : Discarding event, Reattempt limit reached while retrying to send message. Reattempted "+ curReattempt + " times.");
			return;
		} else {
			_log.error("Event Publishing : ***** Retrying to send message ***** | Retry attempt : " + curReattempt);
			_log.info("Event Publishing :  event payload: " + eventMessage.toString());
		}


		// The lambda captures the count that was already raised, and sendEventToTopic raises it
		// again before the next try.
		Runnable task = () -> {
			sendEventToTopic(tenant, eventMessage, curReattempt);
		};

		// send the event to the topic in 50 seconds
		sendMessageRetryThread.schedule(task, 50L,
		TimeUnit.SECONDS);
	}


	/**
	 * For callers that hold only an id and a type. The discovered public URL serves as the event
	 * source and as the source of the reference. Failures are logged and not thrown, despite the
	 * throws clause.
	 */
	public static void sendEventMessage(final Context ctx,
			final String eventName,
			final String subjectBusId,
			final String subjectType,
			final JsonObject subjectPayload,
			final String predicate) throws Exception {

		try {
			final String appliance = get3DSpaceURL(ctx);

			//sub
			JsonObject  subjectMeta = getObjectReferenceJson( ctx,  subjectBusId,  subjectType,appliance);
			// A null reference, meaning an empty resource path, drops the event without notice.
			if(subjectMeta != null) {
				sendEventMessage(ctx, eventName,appliance,subjectMeta, appliance,null,subjectPayload, appliance,predicate);
			}
		} catch (Exception e) {
			_log.error("Event Publishing : Exception occured while sending event to virtual topic " + e.getMessage());
			e.printStackTrace();
		}
		_log.debug("Event Publishing : send event message end");
	}

	/**
	 * Unlike the select-based variant, this one still returns a reference for a "NONE" path, with
	 * an empty relativePath. The event class then falls back to the type. Only a null or empty
	 * path makes it return null.
	 */
	public static JsonObject getObjectReferenceJson(Context ctx, String objectIdentifier,  String type, final String applianceURL) throws Exception {
		String resourcePath = getBaseResourceURI(ctx,type);

		// The id is converted before it is placed in both identifier and relativePath.
		objectIdentifier =checkAndConvertInternalCIDtoExternalCID(objectIdentifier);

		if(UIUtil.isNullOrEmpty(resourcePath))
		{
			System.out.println("ERROR: resourcePath is null, this is not a valid resource:"+objectIdentifier+"   type:"+type);
			return null;
		}
		else {
			if (resourcePath.equals("NONE"))
			{
				System.out.println("resourcePath is NONE, so not a public resource:"+objectIdentifier+"   type:"+type);
				resourcePath="";
			}
		}

		String relativePath = resourcePath.replaceAll("\\{[^\\/]+\\}$", objectIdentifier);

		JsonObject links = JSON_BUILDER_FACTORY.createObjectBuilder()
		.add("source", applianceURL) // current appliance (service?)
		.add("type", type)
		.add("identifier", objectIdentifier) // identifier = CID
		.add("relativePath", relativePath)
		.build();
		return links;
	}


	//
	// Converts an internal CID of the form "x:a/y:b" to the external form "a:b".
	//

	protected static String checkAndConvertInternalCIDtoExternalCID(String id) {
		String externalId = id;

		// For example, "x:a/y:b" splits into "x:a" and "y:b", each part keeps its second
		// colon-separated field, and the result is "a:b". Parts after a second slash are ignored.
		// An id without a slash is returned as it is, while a slash part without a colon throws
		// ArrayIndexOutOfBoundsException.
		String[] sa = id.split("/");
		if (sa.length > 1) {
			String s1 = sa[0];
			String s2 = sa[1];

			sa = s1.split(":");
			s1 = sa[1];

			sa = s2.split(":");
			s2 = sa[1];

			externalId = s1 + ":" + s2;
		}
		return externalId;
	}


	private static Object tenantURLLock=new Object();
	/**
	 * Per-tenant cache of discovered public URLs. A null or blank tenant is stored under the
	 * emptyTenant key.
	 */
	private static Hashtable<String, String> tenant3DSpaceServiceURL = new Hashtable<String, String>();
	private static final String emptyTenant = "thisIsAnEmptyTenant";

	public static String get3DSpaceURL(Context ctx) throws Exception{

		String currentTenant=ctx.getTenant();
		if(null==currentTenant || currentTenant.trim().isEmpty()){
			currentTenant=emptyTenant;
		}

		String _3dSpaceURL="";

		boolean found=tenant3DSpaceServiceURL.containsKey(currentTenant);
		if(false==found){
			synchronized (tenantURLLock) {
				if(false==found){
					_3dSpaceURL=DiscoveryServices.getPublicURL(ctx);
					tenant3DSpaceServiceURL.put(currentTenant, _3dSpaceURL);

				}else{
					_3dSpaceURL= tenant3DSpaceServiceURL.get(currentTenant);
				}
			}
		}else{
			_3dSpaceURL= tenant3DSpaceServiceURL.get(currentTenant);
		}

		//if ODT environment, it needs to be overwritten => beware it's a global
		if(System.getenv("ODTEnoviaRootURI") != null && !System.getenv("ODTEnoviaRootURI").isEmpty()){
			_3dSpaceURL = System.getenv("ODTEnoviaProtocol")+"://"+System.getenv("ODTEnoviaServer")+"/"+System.getenv("ODTEnoviaRootURI");
			System.out.println("get3DSpaceURL url for ODT: "+_3dSpaceURL);
			tenant3DSpaceServiceURL.put(currentTenant, _3dSpaceURL);
		}

		return _3dSpaceURL;
	}


}
