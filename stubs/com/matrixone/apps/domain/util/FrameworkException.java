// Stand-in for the platform's class, which no registry serves: the application framework's exception.
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {

    public FrameworkException(String message) {
        super(message);
    }
}
