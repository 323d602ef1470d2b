/*
 * Serves a POST callback that switches a lifecycle-event trigger object between Active and
 * Inactive for one tenant. It first parses the tenant from the query string and opens a database
 * context: either a local login or a cloud tenant login. It then reads a JSON body, sets the
 * trigger state, and resets the trigger cache on the remote app servers. Every path that opens the
 * context disconnects it in the finally block. Errors become JSON error bodies through errorBody.
 */
package com.lanvebex.message.rest.service;

import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.framework.ui.CacheManager;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import matrix.db.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class MessageService extends RestService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageService.class);

    @POST
    @Path("/changeState")
    @Consumes("application/json")
    @Produces("application/json")
    public Response changeLifecycleTriggerState(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
        long startTime = System.currentTimeMillis();
        System.out.println("Requested URL " + req.getQueryString());
        String queryString = req.getQueryString();
        String tenant = null;
        if (queryString != null && queryString.contains("tenant=")) {
            // The 7 skips "tenant=". For example, "a=1&tenant=t42&x=2" gives "t42&x=2", and
            // splitting on "&" leaves "t42".
            tenant = queryString.substring(queryString.indexOf("tenant=")+7);
            if (tenant.contains("&")) {
                tenant = tenant.split("&")[0];
            }

        } else {
            // This is thrown before the try below, so the caller gets an exception rather than a
            // JSON error body. The same holds for connect failures in the login code that follows.
            throw new Exception("Tenant ID not found");
        }

        matrix.db.Context context = new matrix.db.Context("");
        // A tenant of "onPremise", in any case, logs in locally. Any other value is treated as a
        // cloud tenant name.
        if ("onPremise".equalsIgnoreCase(tenant)) {
            try {
                LOGGER.info("OnPremise...setting creator context.");
                // The first attempt uses "creator" with no password. Any exception falls back to
                // evpadmin with a password read from the .evpusr file under MATRIXHOME.
                context.setUser("creator");
                context.connect();
            } catch (Exception e) {
                LOGGER.info("OnPremise...setting evpadmin set");
                context.setUser("evpadmin");
                context.setPassword(matrix.db.Context.makeFileBasedPassword(Environment.getValue(context, "MATRIXHOME") + ".evpusr"));
                context.connect();
                LOGGER.info("Global EP context set");
            }
        } else {
            LOGGER.info("On cloud...setting tenant for context.");
            // The cloud user is "ENOVIA_CLOUD@@" followed by the tenant, for example
            // "ENOVIA_CLOUD@@t42". Its password comes from the .cldusr file under MATRIXHOME.
            context.resetContext("ENOVIA_CLOUD@@" + tenant, matrix.db.Context.makeFileBasedPassword(Environment.getValue(context, "MATRIXHOME") + ".cldusr"), null);
        }
        try {
            ServletInputStream input = req.getInputStream();
            System.out.println("Input :" + input);
            JsonObject triggerInfo;
            if (input != null) {
                System.out.println("Input exists");
                Reader reader = new InputStreamReader(input);
                JsonReader jsonReader = Json.createReader(reader);
                // readObject throws if the body is not a JSON object. The outer catch then returns
                // a generic 500.
                triggerInfo = jsonReader.readObject();
                jsonReader.close();
            } else {
                LOGGER.error("Error : EPS callback trigger activation failed. No input data");
                return Response.status(Response.Status.BAD_REQUEST).entity(errorBody("Input stream was null.")).build();
            }

            // A missing or non-string TriggerAction throws here, before the inner try, so it also
            // ends in the generic 500.
            String action = triggerInfo.getString("TriggerAction");
            try {
                // Any value other than "Active", including typos, sets the trigger Inactive.
                if ("Active".equalsIgnoreCase(action)) {
                    MqlUtil.mqlCommand(context,
                            "mod bus \"eService Trigger Program Parameters\" \"TypeAllLifecycleTransactionEvent\" \"publishLifecycleEvents\" current Active");
                    LOGGER.info("EPS callback on Event Enablement : Trigger Activated");
                } else {
                    MqlUtil.mqlCommand(context,
                            "mod bus \"eService Trigger Program Parameters\" \"TypeAllLifecycleTransactionEvent\" \"publishLifecycleEvents\" current Inactive");
                    LOGGER.info("EPS callback on Event Enablement : Trigger Inactivated");
                }

                // Reset the trigger cache on the remote app servers, waiting for it while the request is still valid
                try {
                    LOGGER.info("Call to reset trigger manager Cache");
                    long triggerResetStarted = System.currentTimeMillis();

                    // A single-thread pool runs the reset, and the shutdown plus unbounded
                    // awaitTermination block until it finishes. This keeps the reset inside the
                    // request while req and the context are still open.
                    ExecutorService executor = Executors.newFixedThreadPool(1);

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CacheManager.resetRemoteAPPServerCache(context, req, "TriggerCache", "true");
                            } catch (FrameworkException e) {
                                // A FrameworkException from the reset is only printed, so the
                                // response below still reports success.
                                e.printStackTrace();
                            }
                        }
                    });
                    executor.shutdown();
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    long triggerResetCompleted = System.currentTimeMillis();
                    LOGGER.info("Time Taken to Process resetRemoteAPPServerCache method=>" + (triggerResetCompleted - triggerResetStarted));
                } catch (Exception e) {
                    // An interrupted wait is logged here, and the request still returns OK,
                    // because the trigger state was already saved.
                    LOGGER.error("Error : JPO invoke method failed: " + e.getMessage());
                }

                // The same success body is returned for both actions.
                return Response.status(Response.Status.OK).entity("{\"success\" : \"Event trigger setting Activated/de-activated.\"}").build();
            } catch (Exception e) {
                // Reached when the mod bus command fails. The error message is passed on to the
                // caller.
                LOGGER.error("Error : EPS callback trigger activation failed : " + e.getMessage());
                String errorMsg  = "Event service trigger updation could not persist settings for Services : " + e.getMessage();
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorBody(errorMsg)).build();
            }
        } catch (Exception e) {
            LOGGER.error("Error : EPS callback trigger activation program failed : " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorBody("Event settings not updated for the tenant due to an issue on server side.")).build();
        } finally {
            // This also runs after the 400 return for a null input stream.
            context.disconnect();
            System.out.println("Event service trigger updation  was completed in : " + (System.currentTimeMillis() - startTime) + " ms ");
        }
    }

    /** The JSON body {"error": message} of a failed request. */
    private static String errorBody(String message) {
        // The JSON builder escapes quotes and backslashes in the message, so exception text still
        // yields a valid body.
        return Json.createObjectBuilder().add("error", message).build().toString();
    }
}
