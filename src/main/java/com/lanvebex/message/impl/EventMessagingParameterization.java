/*
 * Keeps an event-messaging on/off flag as a property line inside the content of a system
 * properties page, and ties that flag to the lifecycle state of one trigger-parameters business
 * object. initParameter reads the page and reports the current flag under the "events" argument.
 * deployParameter takes that argument back, rewrites the page content, and then promotes the
 * trigger object for "On" or demotes it for "Off". Both methods fetch the page with the same print
 * command, so the page must already exist.
 */
package com.lanvebex.message.impl;

import com.lanvebex.ootbConfiguration.deployment.itf.IOtbParameter;
import com.lanvebex.ootbConfiguration.deployment.itf.IOtbParameterArgs;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;
import matrix.util.MatrixException;

public class EventMessagingParameterization implements IOtbParameter {

    public static final int S_OK = 0;
    public static final int S_ERROR = -1;
    public static final String parameterId = "events";
    public static final String pageName = "emxSystem.properties";
    public static final String printPageCommand = "print page $1 select $2 dump";
    public static final String modifyPageCommand = "modify page $1 content $2";
    public static final String propertyString = "emxFramework.EventMessaging.Enabled";

    @Override
    public int initParameter(Context context, IOtbParameterArgs args) throws MatrixException {
        // The dump returns the whole page content as one string, and the checks below are plain
        // substring tests, so "On" wins if both property lines are present.
        String pageContent = MqlUtil.mqlCommand(context, printPageCommand, true, new String[] { pageName, "content" });
        // Stays "Off" when the page has neither property line.
        String value = "Off";
        if (pageContent.contains(propertyString + "=On")) {
            value = "On";
        } else if (pageContent.contains(propertyString + "=Off")) {
            value = "Off";
        }
        args.setArgument(parameterId, value);
        return S_OK;
    }

    @Override
    public int deployParameter(Context context, IOtbParameterArgs args) throws MatrixException {
        // The argument is written into the page exactly as given, but only "On" or "Off", in any
        // letter case, moves the trigger object.
        String valueString = args.getArgument(parameterId);
        String pageContent = MqlUtil.mqlCommand(context, printPageCommand, true, new String[] { pageName, "content" });
        // replace swaps every occurrence of the matched line. If neither line is found, one is
        // appended, so "a=1" with "On" becomes "a=1\nemxFramework.EventMessaging.Enabled=On".
        if (pageContent.contains(propertyString + "=On")) {
            pageContent = pageContent.replace(propertyString + "=On", propertyString + "=" + valueString);
        } else if (pageContent.contains(propertyString + "=Off")) {
            pageContent = pageContent.replace(propertyString + "=Off", propertyString + "=" + valueString);
        } else {
            pageContent = pageContent + "\n" + propertyString + "=" + valueString;
        }
        MqlUtil.mqlCommand(context, modifyPageCommand, true, new String[] { pageName, pageContent });
        try {
            // The promote or demote runs in the pushed context, and the finally block pops it on
            // every path.
            ContextUtil.pushContext(context);
            if ("On".equalsIgnoreCase(valueString))
                MqlUtil.mqlCommand(context, "promote bus $1 $2 $3",
                        new String[] { "eService Trigger Program Parameters", "TypeDocumentTransaction", "sendEventMessage" });
            else if ("Off".equalsIgnoreCase(valueString)) {
                MqlUtil.mqlCommand(context, "demote bus $1 $2 $3",
                        new String[] { "eService Trigger Program Parameters", "TypeDocumentTransaction", "sendEventMessage" });
            }
        } catch (Exception ex) {
            // A failed promote or demote still yields S_OK, and the page edit already saved above
            // is kept.
            return S_OK;
        } finally {
            ContextUtil.popContext(context);
        }
        return S_OK;
    }
}
