// Stand-in for the tunnel server program, which can't be had: it forwards, listens and runs
// shell commands on this machine.
package io.v.standin;

import com.google.common.collect.AbstractIterator;
import com.google.common.reflect.TypeToken;

import io.v.v23.V;
import io.v.v23.VFutures;
import io.v.v23.context.VContext;
import io.v.v23.rpc.ClientCall;
import io.v.v23.rpc.ServerCall;
import io.v.v23.vdl.ServerStream;
import io.v.v23.verror.VException;
import io.v.x.ref.examples.tunnel.ClientShellPacket;
import io.v.x.ref.examples.tunnel.ServerShellPacket;
import io.v.x.ref.examples.tunnel.ShellOpts;
import io.v.x.ref.examples.tunnel.TunnelServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

/**
 * The tunnel server, served through the runtime stand-in, which wraps it in TunnelServerWrapper.
 * "tcp" is the one network it takes.
 */
public final class TunnelService implements TunnelServer {
    private static final Type BYTES = new TypeToken<byte[]>() {}.getType();

    @Override
    public void forward(VContext context, ServerCall call, String network, String address,
            ServerStream<byte[], byte[]> stream) throws VException {
        Pipe.copy(Pipe.dial(network, address), stream);
    }

    /**
     * Listens on address and hands each connection to the caller's Forwarder; returns only when
     * listening fails.
     */
    @Override
    public void reverseForward(final VContext context, ServerCall call, String network,
            String address) throws VException {
        final String forwarder = call.callerName();
        if (forwarder == null) {
            throw new VException("The caller serves no Forwarder");
        }
        try (ServerSocket listener = Pipe.listen(network, address)) {
            while (true) {
                final Socket socket = listener.accept();
                Pipe.start(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            forwardBack(context, forwarder, socket);
                        } catch (VException e) {
                            // This connection is lost; the others go on.
                        }
                    }
                });
            }
        } catch (IOException e) {
            throw new VException("Listening on " + address + " failed: " + e.getMessage());
        }
    }

    private static void forwardBack(VContext context, String forwarder, Socket socket)
            throws VException {
        final ClientCall call = VFutures.sync(V.getClient(context).startCall(
                context, forwarder, "forward", new Object[0], new Type[0], null));
        Pipe.copy(socket, new Pipe.Sink() {
            @Override
            public void send(byte[] bytes) throws VException {
                VFutures.sync(call.send(bytes, BYTES));
            }

            @Override
            public void end() throws VException {
                VFutures.sync(call.closeSend());
            }
        }, new Iterable<byte[]>() {
            @Override
            public Iterator<byte[]> iterator() {
                return new AbstractIterator<byte[]>() {
                    @Override
                    protected byte[] computeNext() {
                        try {
                            return (byte[]) VFutures.sync(call.recv(BYTES));
                        } catch (VException e) {
                            // EndOfFile, or an error that finish reports.
                            return endOfData();
                        }
                    }
                };
            }
        });
        VFutures.sync(call.finish(new Type[0]));
    }

    /**
     * Runs command with sh -c, or an interactive sh when it is empty, and returns its exit
     * status once it has ended and its output is sent.
     */
    @Override
    public int shell(VContext context, ServerCall call, String command, ShellOpts shellOpts,
            final ServerStream<ServerShellPacket, ClientShellPacket> stream) throws VException {
        final ProcessBuilder builder = command.isEmpty()
                ? new ProcessBuilder("sh") : new ProcessBuilder("sh", "-c", command);
        if (shellOpts != null && shellOpts.getEnvironment() != null) {
            builder.environment().putAll(shellOpts.getEnvironment());
        }
        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new VException("Couldn't run sh: " + e.getMessage());
        }
        Pipe.start(new Runnable() {
            @Override
            public void run() {
                try (OutputStream out = process.getOutputStream()) {
                    for (ClientShellPacket packet : stream) {
                        out.write(packet.getStdin());
                        out.flush();
                    }
                } catch (IOException e) {
                    // The command no longer reads its stdin.
                }
            }
        });
        final Thread stdout = Pipe.pump(process.getInputStream(), packets(stream, false));
        final Thread stderr = Pipe.pump(process.getErrorStream(), packets(stream, true));
        try {
            stdout.join();
            stderr.join();
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new VException("interrupted");
        }
    }

    private static Pipe.Sink packets(
            final ServerStream<ServerShellPacket, ClientShellPacket> stream, final boolean stderr) {
        return new Pipe.Sink() {
            @Override
            public void send(byte[] bytes) throws VException {
                stream.send(new ServerShellPacket(stderr, bytes));
            }
        };
    }
}
