package io.v.x.ref.services.wspr.internal.namespace;

/**
 * Gives the client of the Namespace service served under a name. Each call goes through its
 * context's client.
 */
public final class NamespaceClientFactory {
    private NamespaceClientFactory() {
    }

    public static NamespaceClient getNamespaceClient(String name) {
        return new NamespaceClientImpl(null, name);
    }
}
