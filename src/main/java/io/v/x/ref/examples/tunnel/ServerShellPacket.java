package io.v.x.ref.examples.tunnel;

/**
 * Bytes from the stdout or from the stderr of a shell run through the tunnel.
 */
public final class ServerShellPacket {
    private final boolean stderr;
    private final byte[] data;

    public ServerShellPacket(boolean stderr, byte[] data) {
        this.stderr = stderr;
        this.data = data;
    }

    /**
     * Whether the bytes come from stderr rather than stdout.
     */
    public boolean isStderr() {
        return stderr;
    }

    public byte[] getData() {
        return data;
    }
}
