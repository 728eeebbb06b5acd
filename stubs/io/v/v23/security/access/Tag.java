// Stand-in for the RPC runtime's access tag.
package io.v.v23.security.access;

import io.v.v23.vdl.VdlValue;

/**
 * A named access tag, such as "Admin".
 */
public final class Tag extends VdlValue {
    private final String value;

    public Tag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
