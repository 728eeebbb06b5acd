// Stand-in for the RPC runtime's two-way client stream.
package io.v.v23.vdl;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * The client's side of a call that streams both ways.
 */
public interface ClientStream<SendT, RecvT, FinishT> extends ClientRecvStream<RecvT, FinishT> {
    ListenableFuture<Void> send(SendT item);

    /**
     * Closes the sending side only.
     */
    ListenableFuture<Void> close();
}
