// Stand-in for the RPC runtime's call context.
package io.v.v23.context;

import io.v.v23.rpc.Client;

/**
 * Carries the client that calls go through, and the name its holder is served under, if any.
 */
public final class VContext {
    private final Client client;
    private final String name;

    public VContext(Client client, String name) {
        this.client = client;
        this.name = name;
    }

    public Client getClient() {
        return client;
    }

    /**
     * The name the caller is served under, or null.
     */
    public String getName() {
        return name;
    }
}
