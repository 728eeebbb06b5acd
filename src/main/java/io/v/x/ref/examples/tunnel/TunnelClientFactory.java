package io.v.x.ref.examples.tunnel;

/**
 * Gives the client of the Tunnel service served under a name. Each call goes through its
 * context's client.
 */
public final class TunnelClientFactory {
    private TunnelClientFactory() {
    }

    public static TunnelClient getTunnelClient(String name) {
        return new TunnelClientImpl(null, name);
    }
}
