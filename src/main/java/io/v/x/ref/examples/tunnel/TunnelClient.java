package io.v.x.ref.examples.tunnel;

import com.google.common.util.concurrent.ListenableFuture;

import io.v.v23.Options;
import io.v.v23.context.VContext;
import io.v.v23.vdl.ClientStream;

import javax.annotation.CheckReturnValue;

/**
 * Client side of the Tunnel service. Each method has an overload without Options, and that
 * overload passes null options.
 */
public interface TunnelClient {
    // The Forward method is used for network forwarding. All the data sent over
    // the byte stream is forwarded to the requested network address and all the
    // data received from that network connection is sent back on the reply
    // stream.
    ClientStream<byte[], byte[], Void> forward(
            VContext _context, final String network, final String address);
    /**
     * Same as above, with per-call options.
     */
    ClientStream<byte[], byte[], Void> forward(
            VContext _context, final String network, final String address,
            Options _opts);
    // The ReverseForward method is used for network forwarding from the server
    // back to the client. The server process listens on the requested network
    // address, forwarding all connections by calling Forwarder.Forward on the
    // caller.
    @CheckReturnValue
    ListenableFuture<Void> reverseForward(
            VContext _context, final String network, final String address);
    /**
     * The future completes only when the remote call finishes. Dropping it loses any error the
     * call reports.
     */
    @CheckReturnValue
    ListenableFuture<Void> reverseForward(
            VContext _context, final String network, final String address,
            Options _opts);
    // The Shell method is used to either run shell commands remotely, or to open
    // an interactive shell. The data received over the byte stream is sent to the
    // shell's stdin, and the data received from the shell's stdout and stderr is
    // sent back in the reply stream. It returns the exit status of the shell
    // command.
    ClientStream<ClientShellPacket, ServerShellPacket, Integer> shell(
            VContext _context, final String command, final ShellOpts shellOpts);
    /**
     * The exit status is delivered by finish() on the returned stream.
     */
    ClientStream<ClientShellPacket, ServerShellPacket, Integer> shell(
            VContext _context, final String command, final ShellOpts shellOpts,
            Options _opts);
}
