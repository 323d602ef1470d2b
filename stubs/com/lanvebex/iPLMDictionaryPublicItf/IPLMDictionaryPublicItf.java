// Stand-in for the platform's type dictionary interface, which no registry serves.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicItf {

    IPLMDictionaryPublicEntityItf getClass(Context context, String name) throws MatrixException;
}
