/*
 * Chains three V.serve calls into one context and uses it for every client call that follows,
 * blocking on each future with VFutures.sync. The table part creates the table through the client,
 * puts rows straight into the TableService object, then scans them back. Both streaming calls are
 * read with recv until EndOfFile and then closed with finish. The shell stream gets one recv
 * followed by finish, which yields the exit status.
 */
package io.v.example;

import io.v.standin.NamespaceService;
import io.v.standin.TableService;
import io.v.standin.TunnelService;
import io.v.v23.V;
import io.v.v23.VFutures;
import io.v.v23.context.VContext;
import io.v.v23.naming.GlobReply;
import io.v.v23.security.access.Permissions;
import io.v.v23.services.syncbase.nosql.KeyValue;
import io.v.v23.services.syncbase.nosql.TableClient;
import io.v.v23.services.syncbase.nosql.TableClientFactory;
import io.v.v23.vdl.ClientRecvStream;
import io.v.v23.vdl.ClientStream;
import io.v.v23.verror.EndOfFile;
import io.v.v23.verror.VException;
import io.v.x.ref.examples.tunnel.ClientShellPacket;
import io.v.x.ref.examples.tunnel.ServerShellPacket;
import io.v.x.ref.examples.tunnel.TunnelClientFactory;
import io.v.x.ref.services.wspr.internal.namespace.NamespaceClient;
import io.v.x.ref.services.wspr.internal.namespace.NamespaceClientFactory;

import java.nio.charset.StandardCharsets;

import org.joda.time.Duration;

/**
 * Serves the stand-in table, namespace and tunnel servers under names, calls each through the
 * client its factory gives, and prints what comes back.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws VException {
        final TableService tableServer = new TableService();
        // V.serve returns a context, and each later serve takes the previous one, so the ctx
        // passed to every client call comes from the last serve.
        VContext ctx = V.serve(V.init(), "app/db/table", tableServer);
        ctx = V.serve(ctx, "namespace", new NamespaceService());
        ctx = V.serve(ctx, "tunnel", new TunnelService());

        final TableClient table = TableClientFactory.getTableClient("app/db/table");
        // Every table call passes schema version 1; an error from any synced future propagates out
        // of main as VException.
        VFutures.sync(table.create(ctx, 1, new Permissions()));
        System.out.println("table exists: " + VFutures.sync(table.exists(ctx, 1)));
        // The rows are written on the server object, not through the client, since TableClient has
        // no single-row write.
        tableServer.put("a", bytes("1"));
        tableServer.put("b", bytes("2"));
        // An empty limit sets no upper bound and an empty start lies below every key, so the scan
        // returns all rows in key order: a = 1, then b = 2.
        final ClientRecvStream<KeyValue, Void> scan = table.scan(ctx, 1, new byte[0], new byte[0]);
        try {
            // The loop has no count: recv fails with EndOfFile once the rows run out, and that
            // exception ends it.
            while (true) {
                final KeyValue row = VFutures.sync(scan.recv());
                System.out.println("scan: " + row.getKey() + " = " + text(row.getValue()));
            }
        } catch (EndOfFile e) {
            VFutures.sync(scan.finish());
        }

        final NamespaceClient namespace = NamespaceClientFactory.getNamespaceClient("namespace");
        // Mounts /server under a/b for one minute without replacing, so resolving a/b/c yields the
        // server with the leftover c appended.
        VFutures.sync(namespace.mount(ctx, "a/b", "/server", Duration.standardMinutes(1), false));
        System.out.println("resolve a/b/c: " + VFutures.sync(namespace.resolve(ctx, "a/b/c")));
        final ClientRecvStream<GlobReply, Void> glob = namespace.glob(ctx, "a/*");
        try {
            while (true) {
                final GlobReply reply = VFutures.sync(glob.recv());
                System.out.println("glob a/*: " + reply.getName() + " " + reply.getServers());
            }
        } catch (EndOfFile e) {
            VFutures.sync(glob.finish());
        }

        final ClientStream<ClientShellPacket, ServerShellPacket, Integer> shell =
                TunnelClientFactory.getTunnelClient("tunnel").shell(ctx, "echo hello", null);
        // Only one packet is read, and print is used rather than println because echo's output
        // already ends in a newline.
        System.out.print("shell: " + text(VFutures.sync(shell.recv()).getData()));
        System.out.println("exit status: " + VFutures.sync(shell.finish()));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
