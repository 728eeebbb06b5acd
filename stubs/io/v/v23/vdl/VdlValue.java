// Stand-in for the RPC runtime's typed value.
package io.v.v23.vdl;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * A value of a declared type.
 */
public abstract class VdlValue {
    /**
     * Returns value as a VdlValue of type, or throws IllegalArgumentException when it isn't one.
     */
    public static VdlValue valueOf(Object value, Type type) {
        if (!(value instanceof VdlValue) || !TypeToken.of(type).getRawType().isInstance(value)) {
            throw new IllegalArgumentException(value + " is not a value of " + type);
        }
        return (VdlValue) value;
    }
}
