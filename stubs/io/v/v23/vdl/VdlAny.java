// Stand-in for the RPC runtime's value of any type.
package io.v.v23.vdl;

/**
 * Holds a value of any type.
 */
public final class VdlAny extends VdlValue {
    private final VdlValue elem;

    public VdlAny(VdlValue elem) {
        this.elem = elem;
    }

    public VdlValue getElem() {
        return elem;
    }
}
