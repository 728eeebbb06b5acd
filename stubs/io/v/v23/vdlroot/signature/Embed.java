// Stand-in for the RPC runtime's signature types.
package io.v.v23.vdlroot.signature;

/**
 * An interface embedded in another's signature.
 */
public final class Embed {
}
