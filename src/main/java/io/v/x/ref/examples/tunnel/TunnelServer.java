package io.v.x.ref.examples.tunnel;

import io.v.v23.context.VContext;
import io.v.v23.rpc.ServerCall;
import io.v.v23.vdl.ServerStream;
import io.v.v23.vdl.VServer;
import io.v.v23.verror.VException;

/**
 * Server side of the Tunnel service. Calls reach an implementation through TunnelServerWrapper,
 * which decodes the arguments and wraps the raw call into typed streams.
 */
@VServer(serverWrapper = TunnelServerWrapper.class)
public interface TunnelServer {
    // The Forward method is used for network forwarding. All the data sent over
    // the byte stream is forwarded to the requested network address and all the
    // data received from that network connection is sent back on the reply
    // stream.
    void forward(VContext context, final ServerCall call, final String network,
            final String address, final ServerStream<byte[], byte[]> stream) throws VException;
    // The ReverseForward method is used for network forwarding from the server
    // back to the client. The server process listens on the requested network
    // address, forwarding all connections by calling Forwarder.Forward on the
    // caller.
    void reverseForward(VContext context, final ServerCall call, final String network,
            final String address) throws VException;
    // The Shell method is used to either run shell commands remotely, or to open
    // an interactive shell. The data received over the byte stream is sent to the
    // shell's stdin, and the data received from the shell's stdout and stderr is
    // sent back in the reply stream. It returns the exit status of the shell
    // command.
    int shell(VContext context, final ServerCall call, final String command,
            final ShellOpts shellOpts,
            final ServerStream<ServerShellPacket, ClientShellPacket> stream) throws VException;
}
