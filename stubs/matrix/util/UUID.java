// Stand-in for the platform's class, which no registry serves: new unique ids as hex strings.
package matrix.util;

public final class UUID {

    private UUID() {
    }

    public static String getNewUUIDHEXString() {
        return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
