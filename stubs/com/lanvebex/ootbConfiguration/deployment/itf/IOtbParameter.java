// Stand-in for the platform's deployment tool interface, which no registry serves: a deployment parameter.
package com.lanvebex.ootbConfiguration.deployment.itf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IOtbParameter {

    int initParameter(Context context, IOtbParameterArgs args) throws MatrixException;

    int deployParameter(Context context, IOtbParameterArgs args) throws MatrixException;
}
