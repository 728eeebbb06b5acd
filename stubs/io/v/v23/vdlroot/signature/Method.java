// Stand-in for the RPC runtime's signature types.
package io.v.v23.vdlroot.signature;

import io.v.v23.vdl.VdlAny;

import java.util.List;

/**
 * A method's signature: its arguments, streams and tags.
 */
public final class Method {
    private final String name;
    private final String doc;
    private final List<Arg> inArgs;
    private final List<Arg> outArgs;
    private final Arg inStream;
    private final Arg outStream;
    private final List<VdlAny> tags;

    public Method(String name, String doc, List<Arg> inArgs, List<Arg> outArgs, Arg inStream,
            Arg outStream, List<VdlAny> tags) {
        this.name = name;
        this.doc = doc;
        this.inArgs = inArgs;
        this.outArgs = outArgs;
        this.inStream = inStream;
        this.outStream = outStream;
        this.tags = tags;
    }

    public String getName() {
        return name;
    }

    public String getDoc() {
        return doc;
    }

    public List<Arg> getInArgs() {
        return inArgs;
    }

    public List<Arg> getOutArgs() {
        return outArgs;
    }

    public Arg getInStream() {
        return inStream;
    }

    public Arg getOutStream() {
        return outStream;
    }

    public List<VdlAny> getTags() {
        return tags;
    }
}
