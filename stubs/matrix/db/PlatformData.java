// Stand-in for the platform's database, which no registry serves: the data that the other stand-ins read
// and change. It starts from platform-data.json beside the stand-ins, and keeps its state from one run to
// the next in the file that the setting platform.state names (default target/platform-state.json).
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import matrix.util.MatrixException;

public final class PlatformData {

    private static JsonObject data;

    private PlatformData() {
    }

    private static Path statePath() {
        return Path.of(System.getProperty("platform.state", "target/platform-state.json"));
    }

    public static synchronized JsonObject root() {
        if (data == null) {
            Path state = statePath();
            try (InputStream in = Files.exists(state) ? Files.newInputStream(state)
                    : PlatformData.class.getResourceAsStream("/platform-data.json");
                    JsonReader reader = Json.createReader(in)) {
                data = reader.readObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return data;
    }

    /** Sets the string at a JSON pointer into the data and writes the state file. */
    public static synchronized void set(String pointer, String value) {
        data = Json.createPointer(pointer).replace(root(), Json.createValue(value));
        try {
            Path state = statePath().toAbsolutePath();
            Files.createDirectories(state.getParent());
            Files.writeString(state, data.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static JsonObject object(String id) throws MatrixException {
        JsonObject object = root().getJsonObject("objects").getJsonObject(id);
        if (object == null) {
            throw new MatrixException("Business object " + id + " does not exist");
        }
        return object;
    }

    public static String objectId(String type, String name, String revision) throws MatrixException {
        for (var entry : root().getJsonObject("objects").entrySet()) {
            JsonObject object = entry.getValue().asJsonObject();
            if (type.equals(object.getString("type")) && name.equals(object.getString("name"))
                    && revision.equals(object.getString("revision"))) {
                return entry.getKey();
            }
        }
        throw new MatrixException("Business object '" + type + "' '" + name + "' '" + revision + "' does not exist");
    }

    /** The states of the object's policy, in their order. */
    public static List<String> states(JsonObject object) {
        return root().getJsonObject("policies").getJsonArray(object.getString("policy"))
                .getValuesAs(JsonString::getString);
    }
}
