/*
 * Runs TableClient against a TableService that is served under app/db/table before each test. Each
 * test instance gets a new server object and a new context, so no table or rows carry over between
 * tests. Rows are seeded through the server's put and then read back or deleted through the
 * client's scan and deleteRange. Failing calls go through assertFails, which passes only when sync
 * throws VException.
 */
package io.v.v23.services.syncbase.nosql;

import static io.v.v23.CallAssert.assertFails;
import static io.v.v23.CallAssert.perms;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.v.standin.TableService;
import io.v.v23.Options;
import io.v.v23.V;
import io.v.v23.VFutures;
import io.v.v23.context.VContext;
import io.v.v23.vdl.ClientRecvStream;
import io.v.v23.verror.EndOfFile;
import io.v.v23.verror.VException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class TableClientTest {
    /**
     * Used as a scan bound: as a limit it sets no upper bound, and as a start it admits every key.
     */
    private static final byte[] NONE = new byte[0];

    private final TableService table = new TableService();
    private final TableClient client = TableClientFactory.getTableClient("app/db/table");
    private VContext ctx;

    @Before
    public void serve() {
        ctx = V.serve(V.init(), "app/db/table", table);
    }

    @Test
    public void lifecycle() throws VException {
        // The checks run in order: exists is false before create, a second create fails, and after
        // destroy both getPermissions and a second destroy fail.
        assertFalse(VFutures.sync(client.exists(ctx, 1)));
        VFutures.sync(client.create(ctx, 1, perms("alice")));
        // The Options overload is used here so both overloads of exists are exercised.
        assertTrue(VFutures.sync(client.exists(ctx, 1, new Options())));
        assertFails(client.create(ctx, 1, perms("bob")));
        VFutures.sync(client.destroy(ctx, 1));
        assertFalse(VFutures.sync(client.exists(ctx, 1)));
        assertFails(client.getPermissions(ctx, 1));
        assertFails(client.destroy(ctx, 1));
    }

    @Test
    public void permissions() throws VException {
        VFutures.sync(client.create(ctx, 1, perms("alice")));
        // Permissions are compared by equals, so an equal map built by perms passes the check.
        assertEquals(perms("alice"), VFutures.sync(client.getPermissions(ctx, 1)));
        VFutures.sync(client.setPermissions(ctx, 1, perms("bob"), new Options()));
        assertEquals(perms("bob"), VFutures.sync(client.getPermissions(ctx, 1)));
    }

    @Test
    public void scanAndDeleteRange() throws VException {
        VFutures.sync(client.create(ctx, 1, perms("alice")));
        // The keys go in out of order, so the scans check key order and not insertion order.
        for (String key : new String[] {"d", "a", "c", "b"}) {
            table.put(key, (key + "!").getBytes(StandardCharsets.UTF_8));
        }
        // The range [b, d) includes b and excludes d, so it yields b and c.
        final ClientRecvStream<KeyValue, Void> scan = client.scan(ctx, 1, bytes("b"), bytes("d"));
        final KeyValue first = VFutures.sync(scan.recv());
        assertEquals("b", first.getKey());
        assertArrayEquals(bytes("b!"), first.getValue());
        // keys goes on from the same stream after the first recv, so only c is left.
        assertEquals(Arrays.asList("c"), keys(scan));
        // With an empty limit the range runs from b to the end: b, c, d.
        assertEquals(Arrays.asList("b", "c", "d"), keys(client.scan(ctx, 1, bytes("b"), NONE)));
        // This deletes b and c from [b, d), so a full scan afterwards finds only a and d.
        VFutures.sync(client.deleteRange(ctx, 1, bytes("b"), bytes("d")));
        assertEquals(Arrays.asList("a", "d"), keys(client.scan(ctx, 1, NONE, NONE, new Options())));
    }

    @Test
    public void prefixPermissions() throws VException {
        VFutures.sync(client.create(ctx, 1, perms("alice")));
        VFutures.sync(client.setPrefixPermissions(ctx, 1, "a", perms("a")));
        VFutures.sync(client.setPrefixPermissions(ctx, 1, "ab", perms("ab")));
        VFutures.sync(client.setPrefixPermissions(ctx, 1, "b", perms("b")));
        // For key abc the prefixes a and ab match but b does not, which gives two entries, ab
        // before a, longest first.
        List<PrefixPermissions> found = VFutures.sync(client.getPrefixPermissions(ctx, 1, "abc"));
        assertEquals(2, found.size());
        assertEquals("ab", found.get(0).getPrefix());
        assertEquals(perms("ab"), found.get(0).getPerms());
        assertEquals("a", found.get(1).getPrefix());
        VFutures.sync(client.deletePrefixPermissions(ctx, 1, "ab"));
        found = VFutures.sync(client.getPrefixPermissions(ctx, 1, "abc"));
        assertEquals(1, found.size());
        assertEquals("a", found.get(0).getPrefix());
    }

    /**
     * Reads the keys left in a scan until its end, which a later recv reports again.
     */
    private static List<String> keys(ClientRecvStream<KeyValue, Void> scan) throws VException {
        final List<String> keys = new ArrayList<>();
        try {
            while (true) {
                keys.add(VFutures.sync(scan.recv()).getKey());
            }
        } catch (EndOfFile e) {
            // assertFails checks only that recv throws some VException, not that it is EndOfFile
            // again.
            assertFails(scan.recv());
            VFutures.sync(scan.finish());
            return keys;
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
