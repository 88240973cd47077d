package com.veldavan.face.utils;

import com.veldavan.face.nfc.R;

/**
 * Looks resources up by name.
 */
public class ResourceUtil {

    /**
     * Returns the id of the named colour resource, or 0 when there is none.
     */
    public static int getColorResourceID(String name) {
        try {
            return R.color.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}
