// Stand-in for the platform's deployment tool, which no registry serves: the parameter values it hands on, in a map.
package com.lanvebex.ootbConfiguration.deployment.itf;

import java.util.HashMap;
import java.util.Map;

public class OtbParameterArgs implements IOtbParameterArgs {

    private final Map<String, String> arguments = new HashMap<>();

    @Override
    public String getArgument(String parameterId) {
        return arguments.get(parameterId);
    }

    @Override
    public void setArgument(String parameterId, String value) {
        arguments.put(parameterId, value);
    }
}
