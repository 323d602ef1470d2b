// Stand-in for the platform's class, which no registry serves: the platform's checked exception.
package matrix.util;

public class MatrixException extends Exception {

    public MatrixException(String message) {
        super(message);
    }
}
