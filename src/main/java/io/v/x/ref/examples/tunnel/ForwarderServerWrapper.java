package io.v.x.ref.examples.tunnel;

import com.google.common.reflect.TypeToken;

import io.v.v23.VFutures;
import io.v.v23.context.VContext;
import io.v.v23.rpc.StreamIterable;
import io.v.v23.rpc.StreamServerCall;
import io.v.v23.security.access.Tag;
import io.v.v23.vdl.ServerStream;
import io.v.v23.vdl.VdlAny;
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
 * Adapts a ForwarderServer to the RPC layer. It publishes the method signature and tags, and wraps
 * each incoming call into a typed byte stream.
 */
public final class ForwarderServerWrapper {
    private final ForwarderServer server;

    public ForwarderServerWrapper(final ForwarderServer server) {
        this.server = server;
    }

    public Interface signature() {
        final List<Embed> embeds = new ArrayList<>();
        final List<Method> methods = new ArrayList<>();

        {
            // forward declares no input or output arguments, because all of its data moves over
            // the stream.
            final List<Arg> inArgs = new ArrayList<>();
            final List<Arg> outArgs = new ArrayList<>();
            final List<VdlAny> tags = new ArrayList<>();
            // Every method carries the Admin tag. Keep this list in step with getMethodTags so
            // both report the same tags for "forward".
            tags.add(new VdlAny(VdlValue.valueOf(
                    new Tag("Admin"), new TypeToken<Tag>() {}.getType())));
            methods.add(new Method(
                    "forward",
                    "// The Forward method is used for network forwarding. All the data sent over"
                            + "// the byte stream is forwarded to a predetermined network address and all the"
                            + "// data received from that network connection is sent back on the reply"
                            + "// stream.",
                    inArgs,
                    outArgs,
                    null,
                    null,
                    tags));
        }

        return new Interface(
                "Forwarder", "io.v.x.ref.examples.tunnel", "", embeds, methods);
    }

    /**
     * Looks a method up by exact, case-sensitive name. A fresh array is built on each call.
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

        // Any name other than "forward" yields null rather than an error.
        return null;
    }

    public void forward(final VContext _ctx, final StreamServerCall _call) throws VException {
        final StreamIterable<byte[]> _it =
                new StreamIterable<byte[]>(_call, new TypeToken<byte[]>() {}.getType());
        final ServerStream<byte[], byte[]> _stream = new ServerStream<byte[], byte[]>() {
            @Override
            public void send(final byte[] item) throws VException {
                final Type type = new TypeToken<byte[]>() {}.getType();
                // Blocks until the call accepts the item, so a failed send surfaces here as a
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
        // Requests are read through _it and replies are written with send. Both go over the same
        // _call.
        server.forward(_ctx, _call, _stream);
    }
}
