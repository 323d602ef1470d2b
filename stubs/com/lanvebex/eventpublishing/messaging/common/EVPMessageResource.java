// Stand-in for the platform's on-premise event-publishing API, which no registry serves: it prints each
// event that it receives.
package com.lanvebex.eventpublishing.messaging.common;

public final class EVPMessageResource {

    public static final String RECEIVED = "EVPMessageResource received: ";

    private EVPMessageResource() {
    }

    public static void sendAppEvents(String event) {
        System.out.println(RECEIVED + event);
    }
}
