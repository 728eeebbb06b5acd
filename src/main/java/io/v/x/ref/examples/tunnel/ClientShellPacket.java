package io.v.x.ref.examples.tunnel;

/**
 * Bytes for the stdin of a shell run through the tunnel.
 */
public final class ClientShellPacket {
    private final byte[] stdin;

    public ClientShellPacket(byte[] stdin) {
        this.stdin = stdin;
    }

    public byte[] getStdin() {
        return stdin;
    }
}
