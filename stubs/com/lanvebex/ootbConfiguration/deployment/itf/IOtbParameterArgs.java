// Stand-in for the platform's deployment tool interface, which no registry serves: the values of the parameters.
package com.lanvebex.ootbConfiguration.deployment.itf;

public interface IOtbParameterArgs {

    String getArgument(String parameterId);

    void setArgument(String parameterId, String value);
}
