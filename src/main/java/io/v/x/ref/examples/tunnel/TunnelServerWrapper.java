package io.v.x.ref.examples.tunnel;

import com.google.common.reflect.TypeToken;

import io.v.v23.VFutures;
import io.v.v23.context.VContext;
import io.v.v23.rpc.StreamIterable;
import io.v.v23.rpc.StreamServerCall;
import io.v.v23.security.access.Tag;
import io.v.v23.vdl.ServerStream;
import io.v.v23.vdl.VdlAny;
import io.v.v23.vdl.VdlTypeObject;
import io.v.v23.vdl.VdlValue;
import io.v.v23.vdlroot.signature.Arg;
import io.v.v23.vdlroot.signature.Embed;
import io.v.v23.vdlroot.signature.Interface;
import io.v.v23.vdlroot.signature.Method;
import io.v.v23.verror.VException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapts a TunnelServer to the RPC layer. It publishes the Tunnel signature for forward,
 * reverseForward and shell, reports their tags, and wraps each raw call into typed arguments and
 * streams.
 */
public final class TunnelServerWrapper {
    private final TunnelServer server;

    public TunnelServerWrapper(final TunnelServer server) {
        this.server = server;
    }

    public Interface signature() {
        final List<Embed> embeds = new ArrayList<>();
        final List<Method> methods = new ArrayList<>();

        {
            // The two inputs are network and address, in call order. Argument names and docs are
            // left empty.
            final List<Arg> inArgs = new ArrayList<>();
            inArgs.add(new Arg(
                    "",
                    "",
                    new VdlTypeObject(new TypeToken<String>() {}.getType())));
            inArgs.add(new Arg(
                    "",
                    "",
                    new VdlTypeObject(new TypeToken<String>() {}.getType())));
            final List<Arg> outArgs = new ArrayList<>();
            final List<VdlAny> tags = new ArrayList<>();
            // All three methods carry the Admin tag. Keep these lists in step with the tags
            // returned by getMethodTags.
            tags.add(new VdlAny(VdlValue.valueOf(
                    new Tag("Admin"), new TypeToken<Tag>() {}.getType())));
            methods.add(new Method(
                    "forward",
                    "// The Forward method is used for network forwarding. All the data sent over"
                            + "// the byte stream is forwarded to the requested network address and all the"
                            + "// data received from that network connection is sent back on the reply"
                            + "// stream.",
                    inArgs,
                    outArgs,
                    null,
                    null,
                    tags));
        }

        {
            final List<Arg> inArgs = new ArrayList<>();
            inArgs.add(new Arg(
                    "",
                    "",
                    new VdlTypeObject(new TypeToken<String>() {}.getType())));
            inArgs.add(new Arg(
                    "",
                    "",
                    new VdlTypeObject(new TypeToken<String>() {}.getType())));
            final List<Arg> outArgs = new ArrayList<>();
            final List<VdlAny> tags = new ArrayList<>();
            tags.add(new VdlAny(VdlValue.valueOf(
                    new Tag("Admin"), new TypeToken<Tag>() {}.getType())));
            methods.add(new Method(
                    "reverseForward",
                    "// The ReverseForward method is used for network forwarding from the server"
                            + "// back to the client. The server process listens on the requested network"
                            + "// address, forwarding all connections by calling Forwarder.Forward on the"
                            + "// caller.",
                    inArgs,
                    outArgs,
                    null,
                    null,
                    tags));
        }

        {
            // The inputs are command, then shellOpts. The single output declared below is the exit
            // status.
            final List<Arg> inArgs = new ArrayList<>();
            inArgs.add(new Arg(
                    "",
                    "",
                    new VdlTypeObject(new TypeToken<String>() {}.getType())));
            inArgs.add(new Arg(
                    "",
                    "",
                    new VdlTypeObject(new TypeToken<ShellOpts>() {}.getType())));
            final List<Arg> outArgs = new ArrayList<>();
            outArgs.add(new Arg(
                    "",
                    "",
                    new VdlTypeObject(new TypeToken<Integer>() {}.getType())));
            final List<VdlAny> tags = new ArrayList<>();
            tags.add(new VdlAny(VdlValue.valueOf(
                    new Tag("Admin"), new TypeToken<Tag>() {}.getType())));
            methods.add(new Method(
                    "shell",
                    "// The Shell method is used to either run shell commands remotely, or to open"
                            + "// an interactive shell. The data received over the byte stream is sent to the"
                            + "// shell's stdin, and the data received from the shell's stdout and stderr is"
                            + "// sent back in the reply stream. It returns the exit status of the shell"
                            + "// command.",
                    inArgs,
                    outArgs,
                    null,
                    null,
                    tags));
        }

        return new Interface(
                "Tunnel", "io.v.x.ref.examples.tunnel", "", embeds, methods);
    }

    /**
     * Matches the method name exactly and case-sensitively. Each branch builds a new array.
     */
    public VdlValue[] getMethodTags(final String method) throws VException {
        if ("forward".equals(method)) {
            try {
                return new VdlValue[] {
                    VdlValue.valueOf(
                            new Tag("Admin"), new TypeToken<Tag>() {}.getType())
                };
            } catch (final IllegalArgumentException e) {
                // Reports a failure to build the tag value as a VException that names the method.
                throw new VException(
                        String.format("Couldn't get tags for method \"forward\": %s", e.getMessage()));
            }
        }
        if ("reverseForward".equals(method)) {
            try {
                return new VdlValue[] {
                    VdlValue.valueOf(
                            new Tag("Admin"), new TypeToken<Tag>() {}.getType())
                };
            } catch (final IllegalArgumentException e) {
                throw new VException(
                        String.format("Couldn't get tags for method \"reverseForward\": %s", e.getMessage()));
            }
        }
        if ("shell".equals(method)) {
            try {
                return new VdlValue[] {
                    VdlValue.valueOf(
                            new Tag("Admin"), new TypeToken<Tag>() {}.getType())
                };
            } catch (final IllegalArgumentException e) {
                throw new VException(
                        String.format("Couldn't get tags for method \"shell\": %s", e.getMessage()));
            }
        }

        // Names other than forward, reverseForward and shell give null, not an error.
        return null;
    }

    public void forward(final VContext _ctx, final StreamServerCall _call, final String network, final String address) throws VException {
        final StreamIterable<byte[]> _it =
                new StreamIterable<byte[]>(_call, new TypeToken<byte[]>() {}.getType());
        final ServerStream<byte[], byte[]> _stream = new ServerStream<byte[], byte[]>() {
            @Override
            public void send(final byte[] item) throws VException {
                final Type type = new TypeToken<byte[]>() {}.getType();
                // Blocks until the call accepts the item, so a send error surfaces here as a
                // VException.
                VFutures.sync(_call.send(item, type));
            }

            @Override
            public Iterator<byte[]> iterator() {
                return _it.iterator();
            }

            @Override
            public VException error() {
                return _it.error();
            }
        };
        // network and address have already been decoded from the call arguments. The stream
        // carries only the forwarded bytes.
        server.forward(_ctx, _call, network, address, _stream);
    }

    public void reverseForward(final VContext _ctx, final StreamServerCall _call, final String network, final String address) throws VException {
        // reverseForward has no stream, so the call passes straight through to the implementation.
        server.reverseForward(_ctx, _call, network, address);
    }

    public int shell(final VContext _ctx, final StreamServerCall _call, final String command, final ShellOpts shellOpts) throws VException {
        final StreamIterable<ClientShellPacket> _it =
                new StreamIterable<ClientShellPacket>(_call, new TypeToken<ClientShellPacket>() {}.getType());
        // The type order is reversed from the client stream: this side sends ServerShellPacket and
        // reads ClientShellPacket.
        final ServerStream<ServerShellPacket, ClientShellPacket> _stream = new ServerStream<ServerShellPacket, ClientShellPacket>() {
            @Override
            public void send(final ServerShellPacket item) throws VException {
                final Type type = new TypeToken<ServerShellPacket>() {}.getType();
                // Blocks until the packet is accepted, so a failed send surfaces as a VException.
                VFutures.sync(_call.send(item, type));
            }

            @Override
            public Iterator<ClientShellPacket> iterator() {
                return _it.iterator();
            }

            @Override
            public VException error() {
                return _it.error();
            }
        };
        // The returned int matches the single Integer output declared in the shell signature.
        return server.shell(_ctx, _call, command, shellOpts, _stream);
    }
}
