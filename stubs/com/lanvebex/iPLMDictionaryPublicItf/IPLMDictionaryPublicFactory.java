// Stand-in for the platform's type dictionary, which no registry serves: the types of the stand-in data,
// each with its parent, whether it is out of the box, and its public resource URI.
package com.lanvebex.iPLMDictionaryPublicItf;

import jakarta.json.JsonObject;

import matrix.db.Context;
import matrix.db.PlatformData;
import matrix.util.MatrixException;

public class IPLMDictionaryPublicFactory {

    public IPLMDictionaryPublicItf getDictionary() {
        return (context, name) -> entity(name);
    }

    private static IPLMDictionaryPublicEntityItf entity(String name) throws MatrixException {
        JsonObject type = PlatformData.root().getJsonObject("types").getJsonObject(name);
        if (type == null) {
            throw new MatrixException("Type '" + name + "' is not in the dictionary");
        }
        return new Type(name, type);
    }

    private record Type(String name, JsonObject type) implements IPLMDictionaryPublicEntityItf {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOOTB(Context context) {
            return type.getBoolean("ootb");
        }

        @Override
        public IPLMDictionaryPublicEntityItf getParent(Context context) throws MatrixException {
            String parent = type.getString("parent", null);
            return parent == null ? null : entity(parent);
        }

        @Override
        public String getPublicResourceURI(Context context) {
            return type.getString("uri");
        }
    }
}
