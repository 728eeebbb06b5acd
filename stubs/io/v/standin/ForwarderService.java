// Stand-in for the forwarder that the caller of the tunnel's reverseForward serves.
package io.v.standin;

import io.v.v23.context.VContext;
import io.v.v23.rpc.ServerCall;
import io.v.v23.vdl.ServerStream;
import io.v.v23.verror.VException;
import io.v.x.ref.examples.tunnel.ForwarderServer;

/**
 * Forwards each call's byte stream to the network address it is made with.
 */
public final class ForwarderService implements ForwarderServer {
    private final String network;
    private final String address;

    public ForwarderService(String network, String address) {
        this.network = network;
        this.address = address;
    }

    @Override
    public void forward(VContext context, ServerCall call, ServerStream<byte[], byte[]> stream)
            throws VException {
        Pipe.copy(Pipe.dial(network, address), stream);
    }
}
