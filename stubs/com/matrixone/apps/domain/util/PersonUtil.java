// Stand-in for the platform's class, which no registry serves: the security context of the context's user,
// from the stand-in data.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.PlatformData;

public final class PersonUtil {

    private PersonUtil() {
    }

    public static String getActiveSecurityContext(Context context) {
        return PlatformData.root().getJsonObject("users").getString(String.valueOf(context.getUser()), "");
    }
}
