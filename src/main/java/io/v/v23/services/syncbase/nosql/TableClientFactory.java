package io.v.v23.services.syncbase.nosql;

/**
 * Gives the client of the table served under a name. Each call goes through its context's client.
 */
public final class TableClientFactory {
    private TableClientFactory() {
    }

    public static TableClient getTableClient(String name) {
        return new TableClientImpl(null, name);
    }
}
