// Stand-in for the platform's class, which no registry serves: string helpers.
package com.matrixone.apps.framework.ui;

public final class UIUtil {

    private UIUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
