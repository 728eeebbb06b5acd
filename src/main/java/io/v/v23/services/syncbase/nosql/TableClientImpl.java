package io.v.v23.services.syncbase.nosql;

import com.google.common.base.Function;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.v.v23.V;
import io.v.v23.context.VContext;
import io.v.v23.rpc.Client;
import io.v.v23.rpc.ClientCall;
import io.v.v23.security.access.Permissions;
import io.v.v23.vdl.ClientRecvStream;
import io.v.v23.vdl.ClientStream;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Client-side stub for the table named by vName. Each method sends its arguments with their
 * declared types and returns a future for the decoded result. The only state is client and vName,
 * so one instance can serve many calls.
 */
final class TableClientImpl implements TableClient {
    private final Client client;
    private final String vName;

    public TableClientImpl(Client client, String vName) {
        this.client = client;
        this.vName = vName;
    }
    /**
     * A null client from the constructor is allowed. Each call then asks V.getClient for the
     * client held by that call's context, so calls with different contexts may go through
     * different clients.
     */
    private Client getClient(VContext context) {
        if (client != null) {
            return client;
        }
        return V.getClient(context);
    }

    /**
     * Overloads without an Options argument delegate with null options. Every method pair below
     * repeats this.
     */
    @Override
    public ListenableFuture<Void> create(
            io.v.v23.context.VContext _context, int schemaVersion, Permissions perms) {
        return create(_context, schemaVersion, perms, null);
    }
    @Override
    public ListenableFuture<Void> create(
            io.v.v23.context.VContext _context, int schemaVersion, Permissions perms, io.v.v23.Options _opts) {
        // _args and _argTypes are read in parallel, so their order and length must match the
        // remote method's parameters. schemaVersion is boxed and described as Integer. The same
        // pairing holds in every method below.
        Object[] _args = new Object[]{schemaVersion, perms};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType(),
            new TypeToken<Permissions>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "create", _args, _argTypes, _opts);
        // Futures.transform runs apply only after startCall succeeds. A failed start fails the
        // returned future, and finish is never called.
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
            // No result types are requested, so finish decodes nothing. The Function below ignores
            // _results and completes the future with null. Every void method here follows this
            // pattern.
            final Type[] _resultTypes = new Type[]{
                    };
            return Futures.<Object[], Void>transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                @Override
                public Void apply(Object[] _results) {
                    return null;
                }
            });
        }});
    }

    @Override
    public ListenableFuture<Void> destroy(
            io.v.v23.context.VContext _context, int schemaVersion) {
        return destroy(_context, schemaVersion, null);
    }
    @Override
    public ListenableFuture<Void> destroy(
            io.v.v23.context.VContext _context, int schemaVersion, io.v.v23.Options _opts) {
        Object[] _args = new Object[]{schemaVersion};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "destroy", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
            final Type[] _resultTypes = new Type[]{
                    };
            return Futures.<Object[], Void>transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                @Override
                public Void apply(Object[] _results) {
                    return null;
                }
            });
        }});
    }

    @Override
    public ListenableFuture<Boolean> exists(
            io.v.v23.context.VContext _context, int schemaVersion) {
        return exists(_context, schemaVersion, null);
    }
    @Override
    public ListenableFuture<Boolean> exists(
            io.v.v23.context.VContext _context, int schemaVersion, io.v.v23.Options _opts) {
        Object[] _args = new Object[]{schemaVersion};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "exists", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Boolean>() {
            @Override
            public ListenableFuture<Boolean> apply(ClientCall _call) throws Exception {
            // Exactly one result type is requested, which is why index 0 is the only slot read
            // below.
            final Type[] _resultTypes = new Type[]{
                new TypeToken<Boolean>() {}.getType()
            };
            return Futures.<Object[], Boolean>transform(_call.finish(_resultTypes), new Function<Object[], Boolean>() {
                @Override
                public Boolean apply(Object[] _results) {
                    return (Boolean) _results[0];
                }
            });
        }});
    }

    @Override
    public ListenableFuture<Permissions> getPermissions(
            io.v.v23.context.VContext _context, int schemaVersion) {
        return getPermissions(_context, schemaVersion, null);
    }
    @Override
    public ListenableFuture<Permissions> getPermissions(
            io.v.v23.context.VContext _context, int schemaVersion, io.v.v23.Options _opts) {
        Object[] _args = new Object[]{schemaVersion};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "getPermissions", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Permissions>() {
            @Override
            public ListenableFuture<Permissions> apply(ClientCall _call) throws Exception {
            final Type[] _resultTypes = new Type[]{
                new TypeToken<Permissions>() {}.getType()
            };
            return Futures.<Object[], Permissions>transform(_call.finish(_resultTypes), new Function<Object[], Permissions>() {
                @Override
                public Permissions apply(Object[] _results) {
                    return (Permissions) _results[0];
                }
            });
        }});
    }

    @Override
    public ListenableFuture<Void> setPermissions(
            io.v.v23.context.VContext _context, int schemaVersion, Permissions perms) {
        return setPermissions(_context, schemaVersion, perms, null);
    }
    @Override
    public ListenableFuture<Void> setPermissions(
            io.v.v23.context.VContext _context, int schemaVersion, Permissions perms, io.v.v23.Options _opts) {
        Object[] _args = new Object[]{schemaVersion, perms};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType(),
            new TypeToken<Permissions>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "setPermissions", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
            final Type[] _resultTypes = new Type[]{
                    };
            return Futures.<Object[], Void>transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                @Override
                public Void apply(Object[] _results) {
                    return null;
                }
            });
        }});
    }

    @Override
    public ListenableFuture<Void> deleteRange(
            io.v.v23.context.VContext _context, int schemaVersion, byte[] start, byte[] limit) {
        return deleteRange(_context, schemaVersion, start, limit, null);
    }
    @Override
    public ListenableFuture<Void> deleteRange(
            io.v.v23.context.VContext _context, int schemaVersion, byte[] start, byte[] limit, io.v.v23.Options _opts) {
        // start and limit are passed through unchanged, including null. This stub does not check
        // them or their order.
        Object[] _args = new Object[]{schemaVersion, start, limit};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType(),
            new TypeToken<byte[]>() {}.getType(),
            new TypeToken<byte[]>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "deleteRange", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
            final Type[] _resultTypes = new Type[]{
                    };
            return Futures.<Object[], Void>transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                @Override
                public Void apply(Object[] _results) {
                    return null;
                }
            });
        }});
    }

    @Override
    public ClientRecvStream<KeyValue, Void> scan(
            io.v.v23.context.VContext _context, int schemaVersion, byte[] start, byte[] limit) {
        return scan(_context, schemaVersion, start, limit, null);
    }
    @Override
    public ClientRecvStream<KeyValue, Void> scan(
            io.v.v23.context.VContext _context, int schemaVersion, byte[] start, byte[] limit, io.v.v23.Options _opts) {
        Object[] _args = new Object[]{schemaVersion, start, limit};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType(),
            new TypeToken<byte[]>() {}.getType(),
            new TypeToken<byte[]>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "scan", _args, _argTypes, _opts);
        // The returned stream wraps the one _callFuture, so send, close, recv and finish all act
        // on a single call that has already started when scan returns. If starting it failed, each
        // of their futures fails with that error and its function never runs.
        return new ClientStream<Void, KeyValue, Void>() {
                @Override public ListenableFuture<Void> send(final Void item) {
                    // Items sent on this stream are typed Void, so null is the only value send can
                    // pass.
                    final Type type = new TypeToken<Void>() {}.getType();
                    return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
                        @Override
                        public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                                return _call.send(item, type);
                            }});
                }
                // close maps to closeSend, not finish, so the final status still has to be
                // collected by calling finish.
                @Override public ListenableFuture<Void> close() {
                    return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
                        @Override
                        public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                                return _call.closeSend();
                            }});
                }
                @Override public ListenableFuture<KeyValue> recv() {
                    final Type recvType = new TypeToken<KeyValue>() {}.getType();
                    return Futures.transform(_callFuture, new AsyncFunction<ClientCall, KeyValue>() {
                        @Override
                        public ListenableFuture<KeyValue> apply(ClientCall _call) throws Exception {
                            // Each recv call starts its own receive on the shared call. The
                            // decoded object is cast to KeyValue, relying on recvType to have
                            // produced that type.
                            return Futures.transform(_call.recv(recvType), new Function<Object, KeyValue>() {
                                @Override
                                public KeyValue apply(Object result) {
                                    return (KeyValue) result;
                                }
                            });
                        }});
            }
                // Like the void unary methods, finish on the stream expects no results and yields
                // null once the call completes.
                @Override public ListenableFuture<Void> finish() {
                final Type[] resultTypes = new Type[]{
                        };
                return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                            return Futures.<Object[], Void>transform(_call.finish(resultTypes), new Function<Object[], Void>() {
                                @Override
                                public Void apply(Object[] _results) {
                                    return null;
                                }
                            });
                        }});
            }
        };
    }

    @Override
    public ListenableFuture<List<PrefixPermissions>> getPrefixPermissions(
            io.v.v23.context.VContext _context, int schemaVersion, String key) {
        return getPrefixPermissions(_context, schemaVersion, key, null);
    }
    @Override
    public ListenableFuture<List<PrefixPermissions>> getPrefixPermissions(
            io.v.v23.context.VContext _context, int schemaVersion, String key, io.v.v23.Options _opts) {
        Object[] _args = new Object[]{schemaVersion, key};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType(),
            new TypeToken<String>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "getPrefixPermissions", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, List<PrefixPermissions>>() {
            @Override
            public ListenableFuture<List<PrefixPermissions>> apply(ClientCall _call) throws Exception {
            final Type[] _resultTypes = new Type[]{
                new TypeToken<List<PrefixPermissions>>() {}.getType()
            };
            return Futures.<Object[], List<PrefixPermissions>>transform(_call.finish(_resultTypes), new Function<Object[], List<PrefixPermissions>>() {
                @Override
                public List<PrefixPermissions> apply(Object[] _results) {
                    // This cast is unchecked. The element type rests only on the TypeToken passed
                    // to finish above, not on the cast itself.
                    return (List<PrefixPermissions>) _results[0];
                }
            });
        }});
    }

    @Override
    public ListenableFuture<Void> setPrefixPermissions(
            io.v.v23.context.VContext _context, int schemaVersion, String prefix, Permissions perms) {
        return setPrefixPermissions(_context, schemaVersion, prefix, perms, null);
    }
    @Override
    public ListenableFuture<Void> setPrefixPermissions(
            io.v.v23.context.VContext _context, int schemaVersion, String prefix, Permissions perms, io.v.v23.Options _opts) {
        // Here prefix is sent before perms. This order must match the remote signature, or the
        // values would be decoded against the wrong types.
        Object[] _args = new Object[]{schemaVersion, prefix, perms};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType(),
            new TypeToken<String>() {}.getType(),
            new TypeToken<Permissions>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "setPrefixPermissions", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
            final Type[] _resultTypes = new Type[]{
                    };
            return Futures.<Object[], Void>transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                @Override
                public Void apply(Object[] _results) {
                    return null;
                }
            });
        }});
    }

    @Override
    public ListenableFuture<Void> deletePrefixPermissions(
            io.v.v23.context.VContext _context, int schemaVersion, String prefix) {
        return deletePrefixPermissions(_context, schemaVersion, prefix, null);
    }
    @Override
    public ListenableFuture<Void> deletePrefixPermissions(
            io.v.v23.context.VContext _context, int schemaVersion, String prefix, io.v.v23.Options _opts) {
        Object[] _args = new Object[]{schemaVersion, prefix};
        final Type[] _argTypes = new Type[]{
            new TypeToken<Integer>() {}.getType(),
            new TypeToken<String>() {}.getType()
        };
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "deletePrefixPermissions", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
            final Type[] _resultTypes = new Type[]{
                    };
            return Futures.<Object[], Void>transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                @Override
                public Void apply(Object[] _results) {
                    return null;
                }
            });
        }});
    }

}
