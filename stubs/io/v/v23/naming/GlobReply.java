// Stand-in for the RPC runtime's glob result.
package io.v.v23.naming;

import java.util.List;

/**
 * One name that a glob found, with the servers mounted there.
 */
public final class GlobReply {
    private final String name;
    private final List<String> servers;

    public GlobReply(String name, List<String> servers) {
        this.name = name;
        this.servers = servers;
    }

    public String getName() {
        return name;
    }

    public List<String> getServers() {
        return servers;
    }
}
