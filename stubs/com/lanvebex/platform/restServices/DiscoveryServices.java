// Stand-in for the platform's class, which no registry serves: the public URL of this service, from the
// setting platform.publicURL (default http://localhost:8080/space).
package com.lanvebex.platform.restServices;

import matrix.db.Context;

public final class DiscoveryServices {

    private DiscoveryServices() {
    }

    public static String getPublicURL(Context context) {
        return System.getProperty("platform.publicURL", "http://localhost:8080/space");
    }
}
