/*
 * Runs NamespaceClient against a NamespaceService that is served under namespace, with a fresh
 * service and context before each test. Mounts go through the mount helper with a zero TTL and the
 * Options overload, and the other calls mix both overloads. The glob helper drains the stream to
 * EndOfFile and keeps only the names. Resolve gives lists of servers, each with the unresolved
 * rest of the name appended.
 */
package io.v.x.ref.services.wspr.internal.namespace;

import static io.v.v23.CallAssert.assertFails;
import static io.v.v23.CallAssert.perms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.v.standin.NamespaceService;
import io.v.v23.Options;
import io.v.v23.V;
import io.v.v23.VFutures;
import io.v.v23.context.VContext;
import io.v.v23.naming.GlobReply;
import io.v.v23.vdl.ClientRecvStream;
import io.v.v23.verror.EndOfFile;
import io.v.v23.verror.VException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.Duration;
import org.junit.Before;
import org.junit.Test;

public class NamespaceClientTest {
    private final NamespaceClient ns = NamespaceClientFactory.getNamespaceClient("namespace");
    private VContext ctx;

    @Before
    public void serve() {
        ctx = V.serve(V.init(), "namespace", new NamespaceService());
    }

    @Test
    public void mountAndResolve() throws Exception {
        mount("a/b", "/s1", false);
        mount("a/b", "/s2", false);
        // Two mounts without replace both stay, and they resolve in mount order.
        assertEquals(Arrays.asList("/s1", "/s2"), VFutures.sync(ns.resolve(ctx, "a/b")));
        // Resolving a/b/c/d appends the unmatched c/d to each server: /s1/c/d and /s2/c/d.
        assertEquals(Arrays.asList("/s1/c/d", "/s2/c/d"), VFutures.sync(ns.resolve(ctx, "a/b/c/d")));
        // Nothing is mounted at a itself, only below it, so resolving a fails.
        assertFails(ns.resolve(ctx, "a"));
        VFutures.sync(ns.unmount(ctx, "a/b", "/s1", new Options()));
        assertEquals(Arrays.asList("/s2/x"), VFutures.sync(ns.resolve(ctx, "a/b/x")));
        // With replace set, /s3 takes the place of /s2, so y resolves only to /s3/y.
        mount("a/b", "/s3", true);
        assertEquals(Arrays.asList("/s3/y"), VFutures.sync(ns.resolve(ctx, "a/b/y", new Options())));
        VFutures.sync(ns.mount(ctx, "brief", "/s4", Duration.millis(1), false));
        // The mount lasts 1 ms and the sleep is 20 ms, so resolve fails once it has expired; the
        // helper's zero TTL mounts, by contrast, still resolve.
        Thread.sleep(20);
        assertFails(ns.resolve(ctx, "brief"));
        VFutures.sync(ns.setRoots(ctx, Arrays.asList("/r1", "/r2")));
        // resolveToMountTable puts each root in front of the name, turning a/b into /r1/a/b and
        // /r2/a/b.
        assertEquals(Arrays.asList("/r1/a/b", "/r2/a/b"),
                VFutures.sync(ns.resolveToMountTable(ctx, "a/b")));
    }

    @Test
    public void glob() throws VException {
        for (String name : new String[] {"a", "a/b", "a/cd/e", "x/cz/e"}) {
            mount(name, "/s", false);
        }
        assertEquals(Arrays.asList("a/b"), glob("a/*"));
        // a/... matches a itself and every name below it.
        assertEquals(Arrays.asList("a", "a/b", "a/cd/e"), glob("a/..."));
        // Each pattern element matches one name element: * takes a or x, and c* takes cd or cz.
        assertEquals(Arrays.asList("a/cd/e", "x/cz/e"), glob("*/c*/e"));
        // a/c is empty because glob matches whole elements, and only a/cd exists.
        assertEquals(Collections.emptyList(), glob("a/c"));
        assertEquals(Arrays.asList("/s"), VFutures.sync(ns.glob(ctx, "x/...").recv()).getServers());
    }

    @Test
    public void cache() throws VException {
        mount("n", "/s1", false);
        assertEquals(Arrays.asList("/s1"), VFutures.sync(ns.resolve(ctx, "n")));
        mount("n", "/s2", true);
        // The first resolve cached /s1, so the replacement with /s2 goes unseen until the entry is
        // flushed.
        assertEquals(Arrays.asList("/s1"), VFutures.sync(ns.resolve(ctx, "n")));
        assertTrue(VFutures.sync(ns.flushCacheEntry(ctx, "n")));
        // The first flush removes the entry and returns true, so the second finds nothing and
        // returns false.
        assertFalse(VFutures.sync(ns.flushCacheEntry(ctx, "n", new Options())));
        assertEquals(Arrays.asList("/s2"), VFutures.sync(ns.resolve(ctx, "n")));
        VFutures.sync(ns.disableCache(ctx, true));
        mount("n", "/s3", true);
        // With the cache off, resolve sees /s3 at once and stores nothing, so the flush returns
        // false.
        assertEquals(Arrays.asList("/s3"), VFutures.sync(ns.resolve(ctx, "n")));
        assertFalse(VFutures.sync(ns.flushCacheEntry(ctx, "n")));
        VFutures.sync(ns.disableCache(ctx, false, new Options()));
        VFutures.sync(ns.resolve(ctx, "n"));
        // After the cache is turned back on, resolve fills it again, and flushing then returns
        // true.
        assertTrue(VFutures.sync(ns.flushCacheEntry(ctx, "n")));
    }

    @Test
    public void roots() throws VException {
        assertEquals(Collections.emptyList(), VFutures.sync(ns.roots(ctx)));
        VFutures.sync(ns.setRoots(ctx, Arrays.asList("/r1", "/r2"), new Options()));
        assertEquals(Arrays.asList("/r1", "/r2"), VFutures.sync(ns.roots(ctx, new Options())));
    }

    @Test
    public void permissions() throws VException {
        // An empty version sets the permissions with no version check.
        VFutures.sync(ns.setPermissions(ctx, "n", perms("alice"), ""));
        final NamespaceClient.GetPermissionsOut first = VFutures.sync(ns.getPermissions(ctx, "n"));
        assertEquals(perms("alice"), first.perms);
        VFutures.sync(ns.setPermissions(ctx, "n", perms("bob"), first.version, new Options()));
        final NamespaceClient.GetPermissionsOut second =
                VFutures.sync(ns.getPermissions(ctx, "n", new Options()));
        assertEquals(perms("bob"), second.perms);
        // Each set changes the version, so the stale first version is refused on the next set.
        assertNotEquals(first.version, second.version);
        assertFails(ns.setPermissions(ctx, "n", perms("carol"), first.version));
    }

    @Test
    public void delete() throws VException {
        mount("a", "/s", false);
        mount("a/b", "/s", false);
        mount("ab", "/s", false);
        // Without deleteSubtree the delete fails because a/b lies below a. With it, a and a/b are
        // removed but ab stays, since the subtree follows name elements, not string prefixes.
        assertFails(ns.delete(ctx, "a", false));
        VFutures.sync(ns.delete(ctx, "a", true));
        assertEquals(Arrays.asList("ab"), glob("..."));
        VFutures.sync(ns.delete(ctx, "ab", false, new Options()));
        assertEquals(Collections.emptyList(), glob("..."));
    }

    private void mount(String name, String server, boolean replace) throws VException {
        // Duration.ZERO is the TTL, and these mounts still resolve in the tests.
        VFutures.sync(ns.mount(ctx, name, server, Duration.ZERO, replace, new Options()));
    }

    private List<String> glob(String pattern) throws VException {
        final ClientRecvStream<GlobReply, Void> stream = ns.glob(ctx, pattern, new Options());
        final List<String> names = new ArrayList<>();
        try {
            while (true) {
                names.add(VFutures.sync(stream.recv()).getName());
            }
        } catch (EndOfFile e) {
            // finish runs only after EndOfFile, and it is synced so that an error at the end of
            // the stream fails the test.
            VFutures.sync(stream.finish());
            return names;
        }
    }
}
