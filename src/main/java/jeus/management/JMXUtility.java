/*
 * Static helpers that turn a collection into a string array and read two key properties from a JMX
 * ObjectName.
 */
package jeus.management;

import java.util.Collection;

import javax.management.ObjectName;

public class JMXUtility {
    public static String[] getAsStringArray(Collection<?> objects) {
        String[] result = new String[objects.size()];
        int i = 0;
        for (Object o : objects) {
            // The array follows the collection's iteration order; a null element throws
            // NullPointerException.
            result[i++] = o.toString();
        }
        return result;
    }

    public static String getJ2eeType(ObjectName objectName) {
        return objectName.getKeyProperty("j2eeType");
    }

    public static String getJeusType(ObjectName objectName) {
        return objectName.getKeyProperty("jeusType");
    }
}
