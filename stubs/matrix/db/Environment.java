// Stand-in for the platform's class, which no registry serves: the server's environment, from the system
// property of that name.
package matrix.db;

public final class Environment {

    private Environment() {
    }

    public static String getValue(Context context, String name) {
        return System.getProperty(name);
    }
}
