// Stand-in for the RPC runtime's server side of a call.
package io.v.v23.rpc;

/**
 * What a server knows of the call it serves.
 */
public interface ServerCall {
    /**
     * The name the caller is served under, or null.
     */
    String callerName();
}
