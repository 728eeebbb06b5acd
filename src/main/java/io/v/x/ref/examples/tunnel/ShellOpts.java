package io.v.x.ref.examples.tunnel;

import java.util.Map;

/**
 * Options of a shell run through the tunnel: the variables set in its environment.
 */
public final class ShellOpts {
    private final Map<String, String> environment;

    public ShellOpts(Map<String, String> environment) {
        this.environment = environment;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }
}
