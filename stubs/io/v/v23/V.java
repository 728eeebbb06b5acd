// Stand-in for the RPC runtime's entry point: one in-process runtime, no network.
package io.v.v23;

import io.v.v23.context.VContext;
import io.v.v23.rpc.Client;

/**
 * Entry point of the in-process runtime stand-in: makes a root context and serves objects under
 * names that its client reaches.
 */
public final class V {
    private V() {
    }

    /**
     * Returns a root context with a new client and no served name.
     */
    public static VContext init() {
        return new VContext(new Client(), null);
    }

    public static Client getClient(VContext context) {
        return context.getClient();
    }

    /**
     * Serves server under name for the context's client, and returns a context whose calls
     * carry that name, so that the servers they call can call it back.
     */
    public static VContext serve(VContext context, String name, Object server) {
        context.getClient().serve(name, server);
        return new VContext(context.getClient(), name);
    }
}
