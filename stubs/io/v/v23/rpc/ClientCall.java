// Stand-in for the RPC runtime's client side of a call.
package io.v.v23.rpc;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Type;

/**
 * The client side of a started call: streams items both ways, then gives the results.
 */
public interface ClientCall {
    ListenableFuture<Void> send(Object item, Type type);

    /**
     * Closes the sending side: the server's stream of received items ends.
     */
    ListenableFuture<Void> closeSend();

    /**
     * Gives the next item the server sent, or fails with EndOfFile once the server has returned
     * and every item is read.
     */
    ListenableFuture<Object> recv(Type type);

    /**
     * Closes the sending side, then gives the server's results, or its VException.
     */
    ListenableFuture<Object[]> finish(Type[] resultTypes);
}
