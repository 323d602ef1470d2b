// Stand-in for the platform's class, which no registry serves: whether the platform runs on the cloud,
// read from the setting platform.cloud (true or false, default false).
package com.matrixone.apps.framework.ui;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;

public final class UINavigatorUtil {

    private UINavigatorUtil() {
    }

    public static boolean isCloud(Context context) throws FrameworkException {
        return Boolean.getBoolean("platform.cloud");
    }
}
