/*
 * Reads three messaging settings (MessagingURL, MessagingService and MessagingSecretKey) from
 * admin properties of a program object once, when the class is first initialised, using an
 * anonymous context, and logs them. The values live in static fields. A failure is only printed,
 * which leaves the fields null.
 */
package com.lanvebex.message;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.jms.ExceptionListener;

import matrix.db.Context;

public class MessageBusClientInstance {

	private static int MAX_CONNECTIONS = 10;
	private static ExceptionListener exceptionListener = null;

	private static boolean connectionFailed = true;

	private static String url = null;
	private static String appId = null;
	private static String secretKey = null;

	private static void initProperties(Context ctx) {
		try {
			url = PropertyUtil.getAdminProperty(ctx, "program", "eServiceSystemInformation.tcl", "MessagingURL");
			appId = PropertyUtil.getAdminProperty(ctx, "program", "eServiceSystemInformation.tcl", "MessagingService");
			secretKey = PropertyUtil.getAdminProperty(ctx, "program", "eServiceSystemInformation.tcl", "MessagingSecretKey");
			System.out.println("initProperties url:" + url);
			System.out.println("initProperties appId:" +appId);
			// The key is printed as it is only when it is null or empty. Any other value is
			// replaced by asterisks.
			System.out.println("initProperties secretKey:" + (secretKey == null || secretKey.isEmpty() ? secretKey : "****"));

		} catch (FrameworkException e) {
			e.printStackTrace();
		}
	}

	static {
		// This runs during class initialisation. If the anonymous context cannot be obtained, all
		// three settings stay null for as long as the class is loaded.
		try {
			initProperties(ContextUtil.getAnonymousContext());
		} catch (FrameworkException e) {
			e.printStackTrace();
		}

	}

}
