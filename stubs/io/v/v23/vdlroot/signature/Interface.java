// Stand-in for the RPC runtime's signature types.
package io.v.v23.vdlroot.signature;

import java.util.List;

/**
 * An interface's signature: its methods and embedded interfaces.
 */
public final class Interface {
    private final String name;
    private final String pkgPath;
    private final String doc;
    private final List<Embed> embeds;
    private final List<Method> methods;

    public Interface(String name, String pkgPath, String doc, List<Embed> embeds,
            List<Method> methods) {
        this.name = name;
        this.pkgPath = pkgPath;
        this.doc = doc;
        this.embeds = embeds;
        this.methods = methods;
    }

    public String getName() {
        return name;
    }

    public String getPkgPath() {
        return pkgPath;
    }

    public String getDoc() {
        return doc;
    }

    public List<Embed> getEmbeds() {
        return embeds;
    }

    public List<Method> getMethods() {
        return methods;
    }
}
