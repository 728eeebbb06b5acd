// Stand-in for the RPC runtime's end-of-stream error.
package io.v.v23.verror;

/**
 * Tells that a stream has no more items.
 */
public final class EndOfFile extends VException {
    public EndOfFile() {
        super("end of stream");
    }
}
