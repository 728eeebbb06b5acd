// Stand-in for the RPC runtime's signature types.
package io.v.v23.vdlroot.signature;

import io.v.v23.vdl.VdlTypeObject;

/**
 * An argument of a method's signature.
 */
public final class Arg {
    private final String name;
    private final String doc;
    private final VdlTypeObject type;

    public Arg(String name, String doc, VdlTypeObject type) {
        this.name = name;
        this.doc = doc;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDoc() {
        return doc;
    }

    public VdlTypeObject getType() {
        return type;
    }
}
