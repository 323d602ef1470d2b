// Stand-in for the platform's class, which no registry serves: a session with the database. connect() accepts
// the users of the stand-in data; the platform's sign-in is not rebuilt, so passwords are not checked. It counts
// the sessions that are connected and not yet disconnected.
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.util.MatrixException;

public class Context {

    private static final AtomicInteger openSessions = new AtomicInteger();

    private String user;
    private String tenant;
    private boolean connected;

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
        open();
    }

    /** Switches the session to a user, given as user@@tenant on the cloud. */
    public void resetContext(String user, String password, String vault) throws MatrixException {
        String[] userAndTenant = user.split("@@", 2);
        this.user = userAndTenant[0];
        this.tenant = userAndTenant.length > 1 ? userAndTenant[1] : null;
        open();
    }

    private void open() {
        if (!connected) {
            connected = true;
            openSessions.incrementAndGet();
        }
    }

    public void disconnect() throws MatrixException {
        if (connected) {
            connected = false;
            openSessions.decrementAndGet();
        }
    }

    /** The sessions of this process that are connected and not yet disconnected. */
    public static int openSessions() {
        return openSessions.get();
    }

    /** The password kept in a file, empty where there is none. */
    public static String makeFileBasedPassword(String path) throws IOException {
        Path file = Path.of(path);
        return Files.exists(file) ? Files.readString(file).trim() : "";
    }
}
