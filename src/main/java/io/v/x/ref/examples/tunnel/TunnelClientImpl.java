package io.v.x.ref.examples.tunnel;

import com.google.common.base.Function;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.v.v23.Options;
import io.v.v23.V;
import io.v.v23.context.VContext;
import io.v.v23.rpc.Client;
import io.v.v23.rpc.ClientCall;
import io.v.v23.vdl.ClientStream;

import java.lang.reflect.Type;

/**
 * Makes calls to the object named vName. Each method starts its call at once and chains every
 * later stream operation on the start future. Operations can therefore be issued before the call
 * is established, and a failed start fails all of them.
 */
final class TunnelClientImpl implements TunnelClient {
    private final Client client;

    private final String vName;

    public TunnelClientImpl(Client client, String vName) {
        this.client = client;
        this.vName = vName;
    }

    private Client getClient(final VContext context) {
        // With a null client, the context's client is looked up again on every call.
        return client != null ? client : V.getClient(context);
    }

    @Override
    public ClientStream<byte[],byte[],Void> forward(
            VContext _context, final String network, final String address) {
        return forward(_context, network, address, null);
    }

    @Override
    public ClientStream<byte[],byte[],Void> forward(
            VContext _context, final String network, final String address,
            Options _opts) {
        // Argument order and types must match the server's forward signature: network, then
        // address, both strings.
        final Object[] _args = new Object[] { network, address };
        final Type[] _argTypes = new Type[] {
            new TypeToken<String>() {}.getType(),
            new TypeToken<String>() {}.getType() };
        // The call starts here, before any send or recv is requested.
        final ListenableFuture<ClientCall> _callFuture =
                getClient(_context).startCall(
                        _context, vName, "forward", _args, _argTypes, _opts);

        return new ClientStream<byte[],byte[],Void>() {
            @Override
            public ListenableFuture<Void> send(final byte[] item) {
                final Type type = new TypeToken<byte[]>() {}.getType();
                // The item is handed to the call only after the start future succeeds. If the
                // start fails, the returned future fails too.
                return Futures.transform(_callFuture,
                        new AsyncFunction<ClientCall, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(final ClientCall _call) throws Exception {
                        return _call.send(item, type);
                    }
                });
            }

            @Override
            public ListenableFuture<Void> close() {
                return Futures.transform(_callFuture,
                        new AsyncFunction<ClientCall, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(final ClientCall _call) throws Exception {
                        // Closes only the sending side of the call.
                        return _call.closeSend();
                    }
                });
            }

            @Override
            public ListenableFuture<byte[]> recv() {
                final Type recvType = new TypeToken<byte[]>() {}.getType();
                return Futures.transform(_callFuture,
                        new AsyncFunction<ClientCall, byte[]>() {
                    @Override
                    public ListenableFuture<byte[]> apply(final ClientCall _call) throws Exception {
                        return Futures.transform(_call.recv(recvType),
                                new Function<Object, byte[]>() {
                            @Override
                            public byte[] apply(final Object result) {
                                // The decoded value is cast to byte[]. A value of any other type
                                // makes the returned future fail with ClassCastException.
                                return (byte[]) result;
                            }
                        });
                    }
                });
            }

            @Override
            public ListenableFuture<Void> finish() {
                // forward declares no results, so finish decodes none and a successful call yields
                // null.
                final Type[] resultTypes = new Type[] {  };
                return Futures.transform(_callFuture,
                        new AsyncFunction<ClientCall, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(final ClientCall _call) throws Exception {
                        return Futures.transform(_call.finish(resultTypes),
                                new Function<Object[], Void>() {
                            @Override
                            public Void apply(final Object[] _results) {
                                return null;
                            }
                        });
                    }
                });
            }
        };
    }

    @Override
    public ListenableFuture<Void> reverseForward(
            VContext _context, final String network, final String address) {
        return reverseForward(_context, network, address, null);
    }

    @Override
    public ListenableFuture<Void> reverseForward(
            VContext _context, final String network, final String address,
            Options _opts) {
        // Same argument order as forward: network, then address.
        final Object[] _args = new Object[] { network, address };
        final Type[] _argTypes = new Type[] {
            new TypeToken<String>() {}.getType(),
            new TypeToken<String>() {}.getType() };
        final ListenableFuture<ClientCall> _callFuture =
                getClient(_context).startCall(
                        _context, vName, "reverseForward", _args, _argTypes, _opts);

        // reverseForward has no stream. The returned future completes only once the remote call
        // has finished.
        return Futures.transform(_callFuture,
                new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(final ClientCall _call) throws Exception {
                final Type[] _resultTypes = new Type[] {  };
                return Futures.transform(_call.finish(_resultTypes),
                        new Function<Object[], Void>() {
                    @Override
                    public Void apply(final Object[] _results) {
                        return null;
                    }
                });
            }
        });
    }

    @Override
    public ClientStream<ClientShellPacket,ServerShellPacket,Integer> shell(
            VContext _context, final String command, final ShellOpts shellOpts) {
        return shell(_context, command, shellOpts, null);
    }

    @Override
    public ClientStream<ClientShellPacket,ServerShellPacket,Integer> shell(
            VContext _context, final String command, final ShellOpts shellOpts,
            Options _opts) {
        // command comes first, then shellOpts, matching the shell signature.
        final Object[] _args = new Object[] { command, shellOpts };
        final Type[] _argTypes = new Type[] {
            new TypeToken<String>() {}.getType(),
            new TypeToken<ShellOpts>() {}.getType() };
        final ListenableFuture<ClientCall> _callFuture =
                getClient(_context).startCall(
                        _context, vName, "shell", _args, _argTypes, _opts);

        return new ClientStream<ClientShellPacket,ServerShellPacket,Integer>() {
            @Override
            public ListenableFuture<Void> send(final ClientShellPacket item) {
                final Type type = new TypeToken<ClientShellPacket>() {}.getType();
                return Futures.transform(_callFuture,
                        new AsyncFunction<ClientCall, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(final ClientCall _call) throws Exception {
                        return _call.send(item, type);
                    }
                });
            }

            @Override
            public ListenableFuture<Void> close() {
                return Futures.transform(_callFuture,
                        new AsyncFunction<ClientCall, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(final ClientCall _call) throws Exception {
                        return _call.closeSend();
                    }
                });
            }

            @Override
            public ListenableFuture<ServerShellPacket> recv() {
                // Values arrive from the server as ServerShellPacket and are cast to that type.
                // Any other type fails the returned future.
                final Type recvType = new TypeToken<ServerShellPacket>() {}.getType();
                return Futures.transform(_callFuture,
                        new AsyncFunction<ClientCall, ServerShellPacket>() {
                    @Override
                    public ListenableFuture<ServerShellPacket> apply(final ClientCall _call) throws Exception {
                        return Futures.transform(_call.recv(recvType),
                                new Function<Object, ServerShellPacket>() {
                            @Override
                            public ServerShellPacket apply(final Object result) {
                                return (ServerShellPacket) result;
                            }
                        });
                    }
                });
            }

            @Override
            public ListenableFuture<Integer> finish() {
                // shell declares exactly one result, the exit status as an Integer, so _results[0]
                // holds it.
                final Type[] resultTypes = new Type[] { new TypeToken<Integer>() {}.getType() };
                return Futures.transform(_callFuture,
                        new AsyncFunction<ClientCall, Integer>() {
                    @Override
                    public ListenableFuture<Integer> apply(final ClientCall _call) throws Exception {
                        return Futures.transform(_call.finish(resultTypes),
                                new Function<Object[], Integer>() {
                            @Override
                            public Integer apply(final Object[] _results) {
                                return (Integer) _results[0];
                            }
                        });
                    }
                });
            }
        };
    }
}
