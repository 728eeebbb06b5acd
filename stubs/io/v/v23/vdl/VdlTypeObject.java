// Stand-in for the RPC runtime's type value.
package io.v.v23.vdl;

import java.lang.reflect.Type;

/**
 * A type, as a value.
 */
public final class VdlTypeObject extends VdlValue {
    private final Type type;

    public VdlTypeObject(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
