/*
 * Converts a connection-leak action between its position in a fixed list and its name: 0 is
 * NoAction, 1 is Warning, 2 is AutoClose.
 */
package jeus.descriptor.bind;

import java.util.Arrays;
import java.util.List;

public class DatabaseResourceJaxbHelper {
    private static final List<String> ACTIONS_ON_LEAK = Arrays.asList("NoAction", "Warning", "AutoClose");

    public static String convertActionOnConnectionLeakToString(int action) {
        // An index outside 0 to 2 makes the list throw IndexOutOfBoundsException.
        return ACTIONS_ON_LEAK.get(action);
    }

    public static int convertActionOnConnectionLeakToInt(String action) {
        int index = ACTIONS_ON_LEAK.indexOf(action);
        if (index < 0) {
            throw new IllegalArgumentException(action + " is not one of " + ACTIONS_ON_LEAK);
        }
        return index;
    }
}
