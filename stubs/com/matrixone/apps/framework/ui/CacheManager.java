// Stand-in for the platform's class, which no registry serves: the platform would reset a cache on its
// other application servers; with no other server here, the reset is only logged.
package com.matrixone.apps.framework.ui;

import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheManager.class);

    private CacheManager() {
    }

    public static void resetRemoteAPPServerCache(Context context, HttpServletRequest request, String cacheName, String reload)
            throws FrameworkException {
        LOGGER.info("Cache {} reset on the application servers (reload {})", cacheName, reload);
    }
}
