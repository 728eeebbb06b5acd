// Stand-in for the RPC runtime's server stream.
package io.v.v23.vdl;

import io.v.v23.verror.VException;

/**
 * The server's side of a streaming call: sends items, and iterates those the client sends.
 */
public interface ServerStream<SendT, RecvT> extends Iterable<RecvT> {
    void send(SendT item) throws VException;

    /**
     * The error that cut the received items short, or null.
     */
    VException error();
}
