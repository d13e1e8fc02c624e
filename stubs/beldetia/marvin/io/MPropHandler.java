/*
 * Stand-in for the maker's property handler, which can't be had: reads molecule properties as
 * text.
 */
package beldetia.marvin.io;

import java.util.Map;

public final class MPropHandler {

    private MPropHandler() {
    }

    /** The property under the key as text, or null if there is none. */
    public static String convertToString(Map<Object, Object> properties, String key) {
        Object value = properties.get(key);
        return value == null ? null : value.toString();
    }
}
