// Stand-in for the platform's class, which no registry serves: a JAX-RS application made of the services
// that its subclass names.
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.Set;

public abstract class ModelerBase extends Application {

    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(getServices());
    }
}
