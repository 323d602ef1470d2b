// Stand-in for the platform's class, which no registry serves: a list of strings.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
