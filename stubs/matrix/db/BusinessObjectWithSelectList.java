// Stand-in for the platform's class, which no registry serves: a list of selected business objects.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

    public BusinessObjectWithSelect getElement(int index) {
        return get(index);
    }
}
