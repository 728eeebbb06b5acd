// Stand-in for the RPC runtime's receiving client stream.
package io.v.v23.vdl;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * The client's side of a call that streams items back: receives them, then finishes the call.
 */
public interface ClientRecvStream<RecvT, FinishT> {
    /**
     * The next item, or a failure with EndOfFile once none is left.
     */
    ListenableFuture<RecvT> recv();

    ListenableFuture<FinishT> finish();
}
