// Stand-in for the platform's type dictionary interface, which no registry serves: a type of the dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicEntityItf {

    String getName();

    boolean isOOTB(Context context);

    IPLMDictionaryPublicEntityItf getParent(Context context) throws MatrixException;

    String getPublicResourceURI(Context context);
}
