// Stand-in for the RPC runtime's error type.
package io.v.v23.verror;

/**
 * An error of a call.
 */
public class VException extends Exception {
    public VException(String message) {
        super(message);
    }
}
