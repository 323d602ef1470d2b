/*
 * Mounts a JAX-RS application under /resources/v1/application/lifecycle/events whose only service
 * is MessageService, as returned by getServices.
 */
package com.lanvebex.message.modeler;

import com.lanvebex.message.rest.service.MessageService;
import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/v1/application/lifecycle/events")
public class MessageModeler extends ModelerBase {

    @Override
    public Class<?>[] getServices() {
        return new Class<?> [] {
                MessageService.class
        };
    }
}
