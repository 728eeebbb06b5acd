// Stand-in for the RPC runtime's client: calls go to objects served in this process, not over
// a network.
package io.v.v23.rpc;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.v.v23.Options;
import io.v.v23.context.VContext;
import io.v.v23.vdl.VServer;
import io.v.v23.verror.EndOfFile;
import io.v.v23.verror.VException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts calls on the objects served under names. Each call runs the served method on its own
 * thread, through the object's server wrapper when it implements a {@link VServer} interface.
 */
public final class Client {
    private static final Object END = new Object();
    private static final ThreadFactory THREADS =
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("call-%d").build();

    private final Map<String, Object> served = new ConcurrentHashMap<>();

    /**
     * Serves server under name, in place of what was served there.
     */
    public void serve(String name, Object server) {
        served.put(name, server);
    }

    /**
     * In this stub, argTypes and opts are ignored, and name must match a key given to serve
     * exactly; the real runtime resolves the name through its namespace and encodes the arguments
     * by their types to reach a remote server.
     */
    public ListenableFuture<ClientCall> startCall(final VContext context, String name,
            String method, Object[] args, Type[] argTypes, Options opts) {
        final Object server = served.get(name);
        if (server == null) {
            return Futures.immediateFailedFuture(new VException("Nothing is served under " + name));
        }
        try {
            final Object target = target(server);
            final Method handler = find(target.getClass(), method, args.length + 2);
            if (handler == null) {
                throw new VException(name + " has no method " + method);
            }
            final Object[] callArgs = new Object[args.length + 2];
            System.arraycopy(args, 0, callArgs, 2, args.length);
            return Futures.immediateFuture(start(context, target, handler, callArgs));
        } catch (VException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    private static Object target(Object server) throws VException {
        for (Class<?> c = server.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> iface : c.getInterfaces()) {
                final VServer annotation = iface.getAnnotation(VServer.class);
                if (annotation != null) {
                    try {
                        return annotation.serverWrapper().getConstructor(iface).newInstance(server);
                    } catch (ReflectiveOperationException e) {
                        throw new VException("Couldn't wrap the server: " + e);
                    }
                }
            }
        }
        return server;
    }

    private static Method find(Class<?> type, String name, int parameterCount) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == parameterCount) {
                return m;
            }
        }
        return null;
    }

    private static ClientCall start(final VContext context, final Object target,
            final Method method, final Object[] callArgs) {
        final BlockingQueue<Object> toServer = new LinkedBlockingQueue<>();
        final BlockingQueue<Object> toClient = new LinkedBlockingQueue<>();
        final SettableFuture<Object[]> results = SettableFuture.create();
        callArgs[0] = context;
        callArgs[1] = new StreamServerCall() {
            @Override
            public String callerName() {
                return context.getName();
            }

            @Override
            public ListenableFuture<Void> send(Object item, Type type) {
                toClient.add(item);
                return Futures.immediateFuture(null);
            }

            @Override
            public Object recv(Type type) throws VException {
                return take(toServer);
            }
        };
        // Nothing here watches the context: the thread runs until the method returns, whereas the
        // real runtime ends a call once its context is cancelled or its deadline passes.
        final Thread thread = THREADS.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object result = method.invoke(target, callArgs);
                    results.set(method.getReturnType() == void.class ? new Object[0]
                            : result instanceof Object[] ? (Object[]) result : new Object[] {result});
                } catch (InvocationTargetException e) {
                    results.setException(e.getCause() instanceof VException ? e.getCause()
                            : new VException(String.valueOf(e.getCause())));
                } catch (Exception e) {
                    results.setException(new VException(e.toString()));
                } finally {
                    toClient.add(END);
                }
            }
        });
        thread.start();
        // One thread per call takes the received items, so they come in the order recv asked.
        final ListeningExecutorService receiver = MoreExecutors.listeningDecorator(
                new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), THREADS));
        return new ClientCall() {
            private boolean sendClosed;

            @Override
            public synchronized ListenableFuture<Void> send(Object item, Type type) {
                if (sendClosed) {
                    return Futures.immediateFailedFuture(new VException("The sending side is closed"));
                }
                toServer.add(item);
                return Futures.immediateFuture(null);
            }

            @Override
            public synchronized ListenableFuture<Void> closeSend() {
                if (!sendClosed) {
                    sendClosed = true;
                    toServer.add(END);
                }
                return Futures.immediateFuture(null);
            }

            // The type passed here and the resultTypes of finish are ignored: items and results
            // reach the caller as the very objects the server produced, with none of the encoding
            // and decoding the real runtime does on the wire.
            @Override
            public ListenableFuture<Object> recv(Type type) {
                return receiver.submit(new Callable<Object>() {
                    @Override
                    public Object call() throws VException {
                        return take(toClient);
                    }
                });
            }

            @Override
            public ListenableFuture<Object[]> finish(Type[] resultTypes) {
                closeSend();
                return results;
            }
        };
    }

    /**
     * Takes the next item of a queue, or throws EndOfFile at its end, which stays for later takes.
     */
    private static Object take(BlockingQueue<Object> queue) throws VException {
        final Object item;
        try {
            item = queue.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new VException("interrupted");
        }
        if (item == END) {
            queue.add(END);
            throw new EndOfFile();
        }
        return item;
    }
}
