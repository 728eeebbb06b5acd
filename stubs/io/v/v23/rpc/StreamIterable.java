// Stand-in for the RPC runtime's iterable over a call's received items.
package io.v.v23.rpc;

import com.google.common.collect.AbstractIterator;

import io.v.v23.verror.EndOfFile;
import io.v.v23.verror.VException;

import java.lang.reflect.Type;
import java.util.Iterator;

/**
 * Iterates what the client sends until it closes its side.
 */
public class StreamIterable<T> implements Iterable<T> {
    private final StreamServerCall call;
    private final Type type;
    private volatile VException error;

    public StreamIterable(StreamServerCall call, Type type) {
        this.call = call;
        this.type = type;
    }

    @Override
    public Iterator<T> iterator() {
        return new AbstractIterator<T>() {
            @Override
            @SuppressWarnings("unchecked")
            protected T computeNext() {
                try {
                    return (T) call.recv(type);
                } catch (EndOfFile e) {
                    return endOfData();
                } catch (VException e) {
                    error = e;
                    return endOfData();
                }
            }
        };
    }

    /**
     * The error that cut the stream short, or null.
     */
    public VException error() {
        return error;
    }
}
