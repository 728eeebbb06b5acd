// Stand-in for the RPC runtime's server side of a streaming call.
package io.v.v23.rpc;

import com.google.common.util.concurrent.ListenableFuture;

import io.v.v23.verror.VException;

import java.lang.reflect.Type;

/**
 * The server side of a call: sends items to the client and receives those it sent.
 */
public interface StreamServerCall extends ServerCall {
    ListenableFuture<Void> send(Object item, Type type);

    /**
     * Waits for the client's next item; throws EndOfFile once the client has closed its side.
     */
    Object recv(Type type) throws VException;
}
