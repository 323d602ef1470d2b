// Stand-in for the platform's class, which no registry serves: a business object of the stand-in data.
package matrix.db;

import jakarta.json.JsonObject;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

    private final String objectId;

    public BusinessObject(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId(Context context) {
        return objectId;
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] objectIds,
            StringList selects, boolean preserve) throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : objectIds) {
            JsonObject object = PlatformData.object(id);
            BusinessObjectWithSelect selected = new BusinessObjectWithSelect();
            for (String select : selects) {
                // Unlike the platform, which evaluates select expressions, each select here is a
                // plain key, empty when missing.
                selected.put(select, "id".equals(select) ? id : object.getString(select, ""));
            }
            list.add(selected);
        }
        return list;
    }
}
