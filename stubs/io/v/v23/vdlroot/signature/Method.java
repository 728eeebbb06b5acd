// Stand-in for the RPC runtime's signature types.
package io.v.v23.vdlroot.signature;

import io.v.v23.vdl.VdlAny;

import java.util.List;

/**
 * A method's signature, as far as it is read back: its name, arguments and tags.
 */
public final class Method {
    private final String name;
    private final List<Arg> inArgs;
    private final List<Arg> outArgs;
    private final List<VdlAny> tags;

    public Method(String name, String doc, List<Arg> inArgs, List<Arg> outArgs, Arg inStream,
            Arg outStream, List<VdlAny> tags) {
        this.name = name;
        this.inArgs = inArgs;
        this.outArgs = outArgs;
        this.tags = tags;
    }

    public String getName() {
        return name;
    }

    public List<Arg> getInArgs() {
        return inArgs;
    }

    public List<Arg> getOutArgs() {
        return outArgs;
    }

    public List<VdlAny> getTags() {
        return tags;
    }
}
