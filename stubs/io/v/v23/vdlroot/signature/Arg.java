// Stand-in for the RPC runtime's signature types.
package io.v.v23.vdlroot.signature;

import io.v.v23.vdl.VdlTypeObject;

/**
 * An argument of a method's signature, as far as it is read back: its type.
 */
public final class Arg {
    private final VdlTypeObject type;

    public Arg(String name, String doc, VdlTypeObject type) {
        this.type = type;
    }

    public VdlTypeObject getType() {
        return type;
    }
}
