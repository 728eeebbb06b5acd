package io.v.x.ref.examples.tunnel;

import io.v.v23.context.VContext;
import io.v.v23.rpc.ServerCall;
import io.v.v23.vdl.ServerStream;
import io.v.v23.vdl.VServer;
import io.v.v23.verror.VException;

/**
 * Calls reach an implementation through ForwarderServerWrapper, which wraps the raw call into the
 * typed byte stream given here.
 */
@VServer(serverWrapper = ForwarderServerWrapper.class)
public interface ForwarderServer {
    // The Forward method is used for network forwarding. All the data sent over
    // the byte stream is forwarded to a predetermined network address and all the
    // data received from that network connection is sent back on the reply
    // stream.
    void forward(VContext context, final ServerCall call,
            final ServerStream<byte[], byte[]> stream) throws VException;
}
