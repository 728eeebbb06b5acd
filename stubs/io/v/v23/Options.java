// Stand-in for the RPC runtime's per-call options: passed through, nothing is read.
package io.v.v23;

/**
 * Per-call options. The in-process runtime stand-in reads none of them.
 */
public final class Options {
}
