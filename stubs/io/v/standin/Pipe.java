// Stand-in helper for the tunnel and forwarder stand-ins: moves bytes between sockets, processes
// and the byte streams of calls.
package io.v.standin;

import io.v.v23.vdl.ServerStream;
import io.v.v23.verror.VException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Copies bytes between a socket and a call's byte stream, both ways at once.
 */
final class Pipe {
    /**
     * Where a pump sends the bytes it reads, and hears of their end.
     */
    interface Sink {
        void send(byte[] bytes) throws VException;

        default void end() throws VException {
        }
    }

    private Pipe() {
    }

    static Socket dial(String network, String address) throws VException {
        final Socket socket = new Socket();
        try {
            socket.connect(address(network, address));
            return socket;
        } catch (IOException e) {
            throw new VException("Couldn't dial " + address + ": " + e.getMessage());
        }
    }

    static ServerSocket listen(String network, String address) throws VException {
        try {
            final ServerSocket listener = new ServerSocket();
            listener.bind(address(network, address));
            return listener;
        } catch (IOException e) {
            throw new VException("Couldn't listen on " + address + ": " + e.getMessage());
        }
    }

    private static InetSocketAddress address(String network, String address) throws VException {
        final int colon = address.lastIndexOf(':');
        if (!"tcp".equals(network) || colon < 0) {
            throw new VException("Unsupported address " + network + " " + address);
        }
        try {
            return new InetSocketAddress(
                    address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        } catch (IllegalArgumentException e) {
            throw new VException("Bad address " + address + ": " + e.getMessage());
        }
    }

    /**
     * Copies the socket and a server's byte stream into each other until both have ended.
     */
    static void copy(Socket socket, final ServerStream<byte[], byte[]> stream) throws VException {
        copy(socket, new Sink() {
            @Override
            public void send(byte[] bytes) throws VException {
                stream.send(bytes);
            }
        }, stream);
        if (stream.error() != null) {
            throw stream.error();
        }
    }

    /**
     * Sends what the socket reads to the sink, and writes the received items to the socket,
     * until both have ended; then closes the socket.
     */
    static void copy(Socket socket, Sink sink, Iterable<byte[]> received) throws VException {
        try {
            final Thread reader = pump(socket.getInputStream(), sink);
            final OutputStream out = socket.getOutputStream();
            for (byte[] bytes : received) {
                out.write(bytes);
                out.flush();
            }
            socket.shutdownOutput();
            reader.join();
        } catch (IOException e) {
            throw new VException("Connection failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new VException("interrupted");
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing more goes over it.
            }
        }
    }

    /**
     * Starts a thread that sends what in reads to sink until in ends, then tells sink of the end.
     */
    static Thread pump(final InputStream in, final Sink sink) {
        return start(new Runnable() {
            @Override
            public void run() {
                final byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        sink.send(Arrays.copyOf(buffer, n));
                    }
                    sink.end();
                } catch (IOException | VException e) {
                    // The other side is gone: stop.
                }
            }
        });
    }

    /**
     * Runs task on a new daemon thread, so that it doesn't keep the process alive.
     */
    static Thread start(Runnable task) {
        final Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
