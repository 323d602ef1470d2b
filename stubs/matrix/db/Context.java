// Stand-in for the platform's class, which no registry serves: a session with the database. connect() accepts
// the users of the stand-in data; the platform's sign-in is not rebuilt, so passwords are not checked.
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import matrix.util.MatrixException;

public class Context {

    private String user;
    private String tenant;

    public Context(String host) {
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
    }

    public String getUser() {
        return user;
    }

    public String getTenant() {
        return tenant;
    }

    public void connect() throws MatrixException {
        if (user == null || !PlatformData.root().getJsonObject("users").containsKey(user)) {
            throw new MatrixException("Unknown user: " + user);
        }
    }

    /** Switches the session to a user, given as user@@tenant on the cloud. */
    public void resetContext(String user, String password, String vault) throws MatrixException {
        String[] userAndTenant = user.split("@@", 2);
        this.user = userAndTenant[0];
        this.tenant = userAndTenant.length > 1 ? userAndTenant[1] : null;
    }

    /** The password kept in a file, empty where there is none. */
    public static String makeFileBasedPassword(String path) throws IOException {
        Path file = Path.of(path);
        return Files.exists(file) ? Files.readString(file).trim() : "";
    }
}
