/*
 * Runs the tunnel's forward, reverseForward and shell calls end to end against a TunnelService,
 * and checks the signatures and tags reported by TunnelServerWrapper and ForwarderServerWrapper.
 * Before each test a fresh tunnel is served and a loopback echo listener opens on a free port,
 * which the forwarding tests use as the far end. stop closes that listener, which ends its accept
 * loop. Streams are drained with recv until EndOfFile, and a 30-second timeout rule makes a stuck
 * stream fail the test instead of hanging it.
 */
package io.v.x.ref.examples.tunnel;

import static io.v.v23.CallAssert.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.ListenableFuture;

import io.v.standin.ForwarderService;
import io.v.standin.TunnelService;
import io.v.v23.V;
import io.v.v23.VFutures;
import io.v.v23.context.VContext;
import io.v.v23.security.access.Tag;
import io.v.v23.vdl.ClientStream;
import io.v.v23.vdl.VdlValue;
import io.v.v23.vdlroot.signature.Arg;
import io.v.v23.vdlroot.signature.Interface;
import io.v.v23.vdlroot.signature.Method;
import io.v.v23.verror.EndOfFile;
import io.v.v23.verror.VException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class TunnelTest {
    /**
     * The loopback host as text, joined with a port into host:port addresses.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * A TypeToken yields String's Type, which is compared with the argument types that the
     * signatures report.
     */
    private static final Type STRING = new TypeToken<String>() {}.getType();

    @Rule
    public final Timeout timeout = Timeout.seconds(30);

    private final TunnelClient tunnel = TunnelClientFactory.getTunnelClient("tunnel");
    private VContext ctx;
    private ServerSocket echo;

    /**
     * Serves the tunnel, and starts a listener that sends back what each connection sends.
     */
    @Before
    public void start() throws IOException {
        ctx = V.serve(V.init(), "tunnel", new TunnelService());
        // Port 0 lets the system choose a free port, with a backlog of 50, bound only to loopback.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Connections are served one at a time: copy returns once the peer shuts
                        // down its output, and closing the socket then gives the peer end of
                        // stream.
                        try (Socket socket = echo.accept()) {
                            ByteStreams.copy(socket.getInputStream(), socket.getOutputStream());
                        }
                    }
                } catch (IOException e) {
                    // The listener is closed.
                }
            }
        });
        // A daemon thread, so a listener still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stop() throws IOException {
        echo.close();
    }

    @Test
    public void serverWrappersDescribeTheirInterfaces() throws VException {
        final Interface tunnel = new TunnelServerWrapper(new TunnelService()).signature();
        assertEquals("Tunnel", tunnel.getName());
        final List<String> names = new ArrayList<>();
        for (Method method : tunnel.getMethods()) {
            names.add(method.getName());
            // Each method must carry the Admin tag, both in its signature and as the first tag
            // from getMethodTags.
            assertAdmin(method.getTags().get(0).getElem());
            assertAdmin(new TunnelServerWrapper(null).getMethodTags(method.getName())[0]);
        }
        assertEquals(Arrays.asList("forward", "reverseForward", "shell"), names);
        // Index 1 is reverseForward, whose in-args are only network and address; the context and
        // call parameters are not listed.
        assertEquals(Arrays.asList(STRING, STRING), types(tunnel.getMethods().get(1).getInArgs()));
        final Method shell = tunnel.getMethods().get(2);
        assertEquals(Arrays.asList(STRING, ShellOpts.class), types(shell.getInArgs()));
        // Shell's int result is reported as one Integer out-arg, and its stream appears in neither
        // list.
        assertEquals(Arrays.<Type>asList(Integer.class), types(shell.getOutArgs()));
        // getMethodTags matches names exactly, so Shell gives null while shell is known.
        assertNull(new TunnelServerWrapper(null).getMethodTags("Shell"));

        final Interface forwarder = new ForwarderServerWrapper(null).signature();
        assertEquals("Forwarder", forwarder.getName());
        final Method forward = forwarder.getMethods().get(0);
        assertEquals("forward", forward.getName());
        // The Forwarder's forward has no in-args and still carries the Admin tag.
        assertEquals(Collections.emptyList(), forward.getInArgs());
        assertAdmin(forward.getTags().get(0).getElem());
        assertAdmin(new ForwarderServerWrapper(null).getMethodTags("forward")[0]);
        assertNull(new ForwarderServerWrapper(null).getMethodTags("shell"));
    }

    @Test
    public void forward() throws Exception {
        final ClientStream<byte[], byte[], Void> stream =
                tunnel.forward(ctx, "tcp", LOOPBACK + ":" + echo.getLocalPort());
        VFutures.sync(stream.send(bytes("hello, ")));
        VFutures.sync(stream.send(bytes("tunnel")));
        // close ends the send side, so the echo listener reads end of input and closes; only then
        // can text reach EndOfFile.
        VFutures.sync(stream.close());
        // The two sends come back joined as hello, tunnel, whatever chunks the echo returns them
        // in.
        assertEquals("hello, tunnel", text(stream));
        VFutures.sync(stream.finish());

        final ClientStream<byte[], byte[], Void> closed =
                tunnel.forward(ctx, "tcp", LOOPBACK + ":" + closedPort());
        assertFails(closed.finish());
        assertFails(tunnel.forward(ctx, "udp", LOOPBACK + ":" + echo.getLocalPort()).finish());
    }

    @Test
    public void reverseForward() throws Exception {
        // The caller context also serves a ForwarderService aimed at the echo listener, so a
        // connection to address goes to the forwarder and then to echo.
        final VContext caller = V.serve(ctx, "forwarder",
                new ForwarderService("tcp", LOOPBACK + ":" + echo.getLocalPort()));
        final String address = LOOPBACK + ":" + closedPort();
        final ListenableFuture<Void> listening = tunnel.reverseForward(caller, "tcp", address);
        Socket socket = null;
        // The server starts listening at some point after the call, so connecting is retried every
        // 50 ms; when tries is 100 (the 101st attempt) the IOException is rethrown.
        for (int tries = 0; socket == null; tries++) {
            try {
                socket = new Socket(LOOPBACK, Integer.parseInt(address.split(":")[1]));
            } catch (IOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        try (Socket connection = socket) {
            connection.getOutputStream().write(bytes("through the forwarder"));
            // shutdownOutput gives echo end of input, so it closes the connection and toByteArray
            // can return.
            connection.shutdownOutput();
            assertEquals("through the forwarder", new String(
                    ByteStreams.toByteArray(connection.getInputStream()), StandardCharsets.UTF_8));
        }
        // reverseForward keeps running while it listens, and a second call on the same address
        // must fail.
        assertFalse(listening.isDone());
        assertFails(tunnel.reverseForward(caller, "tcp", address));
    }

    @Test
    public void shell() throws VException {
        // With stdin hello, read sets line to hello and GREETING comes from ShellOpts, so stdout
        // gets hello there, stderr gets oops, and the exit status is 3.
        final ClientStream<ClientShellPacket, ServerShellPacket, Integer> command = tunnel.shell(
                ctx, "read line; echo \"$line $GREETING\"; echo oops >&2; exit 3",
                new ShellOpts(ImmutableMap.of("GREETING", "there")));
        VFutures.sync(command.send(new ClientShellPacket(bytes("hello\n"))));
        VFutures.sync(command.close());
        final StringBuilder stdout = new StringBuilder();
        final StringBuilder stderr = new StringBuilder();
        try {
            while (true) {
                final ServerShellPacket packet = VFutures.sync(command.recv());
                (packet.isStderr() ? stderr : stdout)
                        .append(new String(packet.getData(), StandardCharsets.UTF_8));
            }
        } catch (EndOfFile e) {
            assertEquals("hello there\n", stdout.toString());
            assertEquals("oops\n", stderr.toString());
            assertEquals(3, (int) VFutures.sync(command.finish()));
        }

        final ClientStream<ClientShellPacket, ServerShellPacket, Integer> interactive =
                tunnel.shell(ctx, "", new ShellOpts(null));
        VFutures.sync(interactive.send(new ClientShellPacket(bytes("echo hi\n"))));
        VFutures.sync(interactive.close());
        assertEquals("hi\n", new String(VFutures.sync(interactive.recv()).getData(),
                StandardCharsets.UTF_8));
        assertEquals(0, (int) VFutures.sync(interactive.finish()));
    }

    /**
     * Joins the received chunks until EndOfFile and does not call finish, which stays with the
     * caller.
     */
    private static String text(ClientStream<byte[], byte[], Void> stream) throws VException {
        final StringBuilder text = new StringBuilder();
        try {
            while (true) {
                text.append(new String(VFutures.sync(stream.recv()), StandardCharsets.UTF_8));
            }
        } catch (EndOfFile e) {
            return text.toString();
        }
    }

    /**
     * A loopback port that nothing listens on.
     */
    private static int closedPort() throws IOException {
        // Binds port 0 to get a free port and closes the socket on return, so nothing is listening
        // on the port that comes back.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void assertAdmin(VdlValue tag) {
        assertEquals("Admin", ((Tag) tag).getValue());
    }

    private static List<Type> types(List<Arg> args) {
        final List<Type> types = new ArrayList<>();
        for (Arg arg : args) {
            // The outer getType gives the arg's type holder and the inner one its Java Type.
            types.add(arg.getType().getType());
        }
        return types;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
