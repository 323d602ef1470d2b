// Stand-in for the platform's class, which no registry serves: the selected values of a business object.
package matrix.db;

import java.util.HashMap;

public class BusinessObjectWithSelect extends HashMap<String, String> {

    public String getSelectData(String select) {
        return get(select);
    }
}
