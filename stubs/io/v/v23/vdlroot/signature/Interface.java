// Stand-in for the RPC runtime's signature types.
package io.v.v23.vdlroot.signature;

import java.util.List;

/**
 * An interface's signature, as far as it is read back: its name and methods.
 */
public final class Interface {
    private final String name;
    private final List<Method> methods;

    public Interface(String name, String pkgPath, String doc, List<Embed> embeds,
            List<Method> methods) {
        this.name = name;
        this.methods = methods;
    }

    public String getName() {
        return name;
    }

    public List<Method> getMethods() {
        return methods;
    }
}
