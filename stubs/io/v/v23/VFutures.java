// Stand-in for the RPC runtime's future helpers.
package io.v.v23;

import com.google.common.util.concurrent.ListenableFuture;

import io.v.v23.verror.VException;

import java.util.concurrent.ExecutionException;

/**
 * Waits for the futures that calls return.
 */
public final class VFutures {
    private VFutures() {
    }

    /**
     * Returns the future's value, or rethrows the VException that failed it.
     */
    public static <T> T sync(ListenableFuture<T> future) throws VException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof VException) {
                throw (VException) e.getCause();
            }
            throw new VException(String.valueOf(e.getCause()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new VException("interrupted");
        }
    }
}
