// Stand-in for the platform's class, which no registry serves: the properties of an administration object,
// from the stand-in data.
package com.matrixone.apps.domain.util;

import jakarta.json.JsonObject;

import matrix.db.Context;
import matrix.db.PlatformData;

public final class PropertyUtil {

    private PropertyUtil() {
    }

    public static String getAdminProperty(Context context, String adminType, String adminName, String property)
            throws FrameworkException {
        JsonObject admins = PlatformData.root().getJsonObject("admin").getJsonObject(adminType);
        if (admins == null || !admins.containsKey(adminName)) {
            throw new FrameworkException(adminType + " '" + adminName + "' does not exist");
        }
        return admins.getJsonObject(adminName).getString(property, "");
    }
}
