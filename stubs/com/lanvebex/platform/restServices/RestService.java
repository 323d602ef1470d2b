// Stand-in for the platform's class, which no registry serves: the base class of the platform's REST services.
package com.lanvebex.platform.restServices;

public class RestService {
}
