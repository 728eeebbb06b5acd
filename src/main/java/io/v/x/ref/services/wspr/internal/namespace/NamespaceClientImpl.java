/*
 * Provides a client stub that turns each namespace operation into a remote call on the service
 * named by vName. Every operation has a short overload that passes null options, and a full
 * overload that does the work. The full overload packs the arguments and their reflective types
 * into two parallel arrays, starts the call through getClient, and chains Futures.transform so
 * that finish decodes the declared result types into the return value. glob instead returns a
 * stream object whose four methods all wait on one shared call future. Beyond that future, calls
 * share only the two final fields.
 */
package io.v.x.ref.services.wspr.internal.namespace;

import com.google.common.base.Function;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.v.v23.Options;
import io.v.v23.V;
import io.v.v23.context.VContext;
import io.v.v23.naming.GlobReply;
import io.v.v23.rpc.Client;
import io.v.v23.rpc.ClientCall;
import io.v.v23.security.access.Permissions;
import io.v.v23.vdl.ClientRecvStream;
import io.v.v23.vdl.ClientStream;

import java.lang.reflect.Type;
import java.util.List;

import org.joda.time.Duration;

/**
 * Implementation of the {@link NamespaceClient} interface.
 */
final class NamespaceClientImpl implements NamespaceClient {
    /**
     * May be null. In that case getClient falls back to the client carried by each call's context.
     */
    private final Client client;
    /**
     * Target name passed to every startCall, so all operations on this stub go to the same remote
     * service.
     */
    private final String vName;
    /**
     * Creates a new client stub for the service.
     *
     * @param  client client that will be used to make remote calls
     * @param  vName vanadium name of the remote service this stub talks to
     */
    public NamespaceClientImpl(Client client, String vName) {
        this.client = client;
        this.vName = vName;
    }

    /**
     * An explicitly supplied client always wins. When it is null, the client is looked up from the
     * context on every call, so one stub built with null can reach the service through different
     * clients depending on the context passed in.
     */
    private Client getClient(VContext context) {
        return client != null ? client : V.getClient(context);
    }

    @Override
    public ClientRecvStream<GlobReply, Void> glob(VContext _context, String pattern) {
        // Delegates with null options, so startCall receives no extra call options.
        return glob(_context, pattern, null);
    }
    
    @Override
    public ClientRecvStream<GlobReply, Void> glob(VContext _context, String pattern, Options _opts) {
        // _args and _argTypes are parallel arrays: _args[i] is encoded using _argTypes[i]. The
        // anonymous TypeToken subclass keeps the full generic type at runtime, which matters when
        // the type is parameterized.
        final Object[] _args = {pattern};
        final Type[] _argTypes = {new TypeToken<String>(){}.getType()};
        // The call starts eagerly, here, before any stream method is used. send, close, recv and
        // finish all chain on this single future, so they act on one shared call. If starting the
        // call fails, every one of their futures fails the same way.
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "glob", _args, _argTypes, _opts);
        // The send type is Void, so nothing useful can travel from client to server. The receive
        // type is GlobReply, and the final result type is Void.
        return new ClientStream<Void, GlobReply, Void>() {
            @Override
            public ListenableFuture<Void> send(final Void item) {
                // Void has no instances, so item can only be null. This send exists only to
                // satisfy the stream interface.
                final Type type = new TypeToken<Void>(){}.getType();
                return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                        // Runs only after the call future succeeds, so a send issued before the
                        // call is established waits rather than failing.
                        return _call.send(item, type);
                    }
                });
            }

            @Override
            public ListenableFuture<Void> close() {
                return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                        // closeSend tells the server the client will send nothing more. It does
                        // not end the call; finish still has to be called to collect the outcome.
                        return _call.closeSend();
                    }
                });
            }

            @Override
            public ListenableFuture<GlobReply> recv() {
                // Each recv decodes exactly one item from the stream as GlobReply, and repeated
                // calls read successive items.
                final Type recvType = new TypeToken<GlobReply>(){}.getType();
                return Futures.transform(_callFuture, new AsyncFunction<ClientCall, GlobReply>() {
                    @Override
                    public ListenableFuture<GlobReply> apply(ClientCall _call) throws Exception {
                        // The inner transform narrows the decoded Object to GlobReply. If the cast
                        // throws ClassCastException, Guava fails the returned future instead of
                        // throwing to the caller.
                        return Futures.transform(_call.recv(recvType), new Function<Object, GlobReply>() {
                            @Override
                            public GlobReply apply(Object result) {
                                return (GlobReply) result;
                            }
                        });
                    }
                });
            }

            @Override
            public ListenableFuture<Void> finish() {
                // glob declares no out values, so finish decodes nothing and the resulting empty
                // array is ignored.
                final Type[] resultTypes = new Type[0];
                return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                        return Futures.transform(_call.finish(resultTypes), new Function<Object[], Void>() {
                            @Override
                            public Void apply(Object[] _results) {
                                // Returns null because the future's type is Void. Its completion
                                // only signals that the call ended successfully.
                                return null;
                            }
                        });
                    }
                });
            }
        };
    }
    @Override
    public ListenableFuture<Void> mount(VContext _context, String name, String server, Duration ttl, boolean replace) {
        // Delegates with null options.
        return mount(_context, name, server, ttl, replace, null);
    }
    
    @Override
    public ListenableFuture<Void> mount(VContext _context, String name, String server, Duration ttl, boolean replace, Options _opts) {
        // The order must match the remote method's parameter order. name and server are both
        // Strings, so swapping them would still encode cleanly but would send wrong values.
        // replace is autoboxed to Boolean to match its type token.
        final Object[] _args = {name, server, ttl, replace};
        final Type[] _argTypes = {new TypeToken<String>(){}.getType(), new TypeToken<String>(){}.getType(), new TypeToken<Duration>(){}.getType(), new TypeToken<Boolean>(){}.getType()};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "mount", _args, _argTypes, _opts);
        // Two stages are chained. The outer transform waits for the call to start, and the inner
        // one waits for finish. The returned future therefore completes only after the server's
        // reply has been decoded, or fails if either stage fails.
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                // mount returns no values, so an empty type array is passed and the decoded array
                // is discarded.
                final Type[] _resultTypes = new Type[0];
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                    @Override
                    public Void apply(Object[] _results) {
                        return null;
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<Void> unmount(VContext _context, String name, String server) {
        // Delegates with null options.
        return unmount(_context, name, server, null);
    }
    
    @Override
    public ListenableFuture<Void> unmount(VContext _context, String name, String server, Options _opts) {
        // Both arguments are Strings, so their order here decides which value the server reads as
        // name and which as server.
        final Object[] _args = {name, server};
        final Type[] _argTypes = {new TypeToken<String>(){}.getType(), new TypeToken<String>(){}.getType()};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "unmount", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                // No out values are expected, so finish decodes an empty array, and the Void
                // future just reports success or failure.
                final Type[] _resultTypes = new Type[0];
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                    @Override
                    public Void apply(Object[] _results) {
                        return null;
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<List<String>> resolve(VContext _context, String name) {
        // Delegates with null options.
        return resolve(_context, name, null);
    }
    
    @Override
    public ListenableFuture<List<String>> resolve(VContext _context, String name, Options _opts) {
        final Object[] _args = {name};
        final Type[] _argTypes = {new TypeToken<String>(){}.getType()};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "resolve", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, List<String>>() {
            @Override
            public ListenableFuture<List<String>> apply(ClientCall _call) throws Exception {
                // Exactly one out value is declared. The token keeps List<String> intact, so the
                // decoder is given the element type and not only a raw List.
                final Type[] _resultTypes = {new TypeToken<List<String>>(){}.getType()};
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], List<String>>() {
                    @Override
                    public List<String> apply(Object[] _results) {
                        // The cast is unchecked because of erasure. The elements are not verified
                        // here, and a wrong element type would surface later, where the caller
                        // reads them.
                        return (List<String>)_results[0];
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<List<String>> resolveToMountTable(VContext _context, String name) {
        // Delegates with null options.
        return resolveToMountTable(_context, name, null);
    }
    
    @Override
    public ListenableFuture<List<String>> resolveToMountTable(VContext _context, String name, Options _opts) {
        final Object[] _args = {name};
        final Type[] _argTypes = {new TypeToken<String>(){}.getType()};
        // Same shape as resolve. Only the remote method name differs, so the two share argument
        // and result handling.
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "resolveToMountTable", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, List<String>>() {
            @Override
            public ListenableFuture<List<String>> apply(ClientCall _call) throws Exception {
                final Type[] _resultTypes = {new TypeToken<List<String>>(){}.getType()};
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], List<String>>() {
                    @Override
                    public List<String> apply(Object[] _results) {
                        // Takes the single decoded list. Index 0 matches the one-element
                        // _resultTypes built just above.
                        return (List<String>)_results[0];
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<Boolean> flushCacheEntry(VContext _context, String name) {
        // Delegates with null options.
        return flushCacheEntry(_context, name, null);
    }
    
    @Override
    public ListenableFuture<Boolean> flushCacheEntry(VContext _context, String name, Options _opts) {
        final Object[] _args = {name};
        final Type[] _argTypes = {new TypeToken<String>(){}.getType()};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "flushCacheEntry", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Boolean>() {
            @Override
            public ListenableFuture<Boolean> apply(ClientCall _call) throws Exception {
                // One Boolean out value is declared, and it is passed through boxed.
                final Type[] _resultTypes = {new TypeToken<Boolean>(){}.getType()};
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], Boolean>() {
                    @Override
                    public Boolean apply(Object[] _results) {
                        return (Boolean)_results[0];
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<Void> disableCache(VContext _context, boolean disable) {
        return disableCache(_context, disable, null);
    }
    
    @Override
    public ListenableFuture<Void> disableCache(VContext _context, boolean disable, Options _opts) {
        // The primitive disable is autoboxed to Boolean so that it matches the Boolean type token
        // at the same index.
        final Object[] _args = {disable};
        final Type[] _argTypes = {new TypeToken<Boolean>(){}.getType()};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "disableCache", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                final Type[] _resultTypes = new Type[0];
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                    @Override
                    public Void apply(Object[] _results) {
                        // Returns null for the Void future, signalling only that the call
                        // completed.
                        return null;
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<List<String>> roots(VContext _context) {
        // Delegates with null options.
        return roots(_context, null);
    }
    
    @Override
    public ListenableFuture<List<String>> roots(VContext _context, Options _opts) {
        // roots takes no arguments, but startCall still receives the two empty parallel arrays.
        final Object[] _args = {};
        final Type[] _argTypes = {};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "roots", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, List<String>>() {
            @Override
            public ListenableFuture<List<String>> apply(ClientCall _call) throws Exception {
                final Type[] _resultTypes = {new TypeToken<List<String>>(){}.getType()};
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], List<String>>() {
                    @Override
                    public List<String> apply(Object[] _results) {
                        // Index 0 is the only declared result, a List<String> of the current
                        // roots.
                        return (List<String>)_results[0];
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<Void> setRoots(VContext _context, List<String> roots) {
        // Delegates with null options.
        return setRoots(_context, roots, null);
    }
    
    @Override
    public ListenableFuture<Void> setRoots(VContext _context, List<String> roots, Options _opts) {
        // The whole list is sent as a single argument, not spread into several arguments. Its type
        // token keeps List<String> for encoding.
        final Object[] _args = {roots};
        final Type[] _argTypes = {new TypeToken<List<String>>(){}.getType()};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "setRoots", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                final Type[] _resultTypes = new Type[0];
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                    @Override
                    public Void apply(Object[] _results) {
                        return null;
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<Void> setPermissions(VContext _context, String name, Permissions perms, String version) {
        // Delegates with null options.
        return setPermissions(_context, name, perms, version, null);
    }
    
    @Override
    public ListenableFuture<Void> setPermissions(VContext _context, String name, Permissions perms, String version, Options _opts) {
        // Three arguments, in order name, perms, version. The two Strings sit at indices 0 and 2,
        // so reordering them would swap values without any type error.
        final Object[] _args = {name, perms, version};
        final Type[] _argTypes = {new TypeToken<String>(){}.getType(), new TypeToken<Permissions>(){}.getType(), new TypeToken<String>(){}.getType()};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "setPermissions", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                // setPermissions returns nothing, so an empty result-type array is used.
                final Type[] _resultTypes = new Type[0];
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                    @Override
                    public Void apply(Object[] _results) {
                        return null;
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<NamespaceClient.GetPermissionsOut> getPermissions(VContext _context, String name) {
        // Delegates with null options.
        return getPermissions(_context, name, null);
    }
    
    @Override
    public ListenableFuture<NamespaceClient.GetPermissionsOut> getPermissions(VContext _context, String name, Options _opts) {
        final Object[] _args = {name};
        final Type[] _argTypes = {new TypeToken<String>(){}.getType()};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "getPermissions", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, NamespaceClient.GetPermissionsOut>() {
            @Override
            public ListenableFuture<NamespaceClient.GetPermissionsOut> apply(ClientCall _call) throws Exception {
                // Two out values are declared, perms then version. The indices used below depend
                // on this order.
                final Type[] _resultTypes = {new TypeToken<Permissions>(){}.getType(), new TypeToken<String>(){}.getType()};
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], NamespaceClient.GetPermissionsOut>() {
                    @Override
                    public NamespaceClient.GetPermissionsOut apply(Object[] _results) {
                        // Packs the two positional results into a GetPermissionsOut: _results[0]
                        // becomes perms and _results[1] becomes version. A mismatch with
                        // _resultTypes would make these casts throw and fail the future.
                        NamespaceClient.GetPermissionsOut _ret = new NamespaceClient.GetPermissionsOut();
                        _ret.perms = (Permissions)_results[0];
                        _ret.version = (String)_results[1];
                        return _ret;
                    }
                });
            }
        });
    }
    @Override
    public ListenableFuture<Void> delete(VContext _context, String name, boolean deleteSubtree) {
        // Delegates with null options.
        return delete(_context, name, deleteSubtree, null);
    }
    
    @Override
    public ListenableFuture<Void> delete(VContext _context, String name, boolean deleteSubtree, Options _opts) {
        // deleteSubtree is autoboxed to Boolean at index 1, matching the Boolean token at the same
        // index in _argTypes.
        final Object[] _args = {name, deleteSubtree};
        final Type[] _argTypes = {new TypeToken<String>(){}.getType(), new TypeToken<Boolean>(){}.getType()};
        final ListenableFuture<ClientCall> _callFuture = getClient(_context).startCall(_context, vName, "delete", _args, _argTypes, _opts);
        return Futures.transform(_callFuture, new AsyncFunction<ClientCall, Void>() {
            @Override
            public ListenableFuture<Void> apply(ClientCall _call) throws Exception {
                // No out values are expected, so the returned future only reports whether the
                // delete succeeded.
                final Type[] _resultTypes = new Type[0];
                return Futures.transform(_call.finish(_resultTypes), new Function<Object[], Void>() {
                    @Override
                    public Void apply(Object[] _results) {
                        return null;
                    }
                });
            }
        });
    }
}
