// Stand-in for the namespace service, which can't be had: its mount table, cache and roots are
// kept in memory.
package io.v.standin;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.reflect.TypeToken;

import io.v.v23.VFutures;
import io.v.v23.context.VContext;
import io.v.v23.naming.GlobReply;
import io.v.v23.rpc.StreamServerCall;
import io.v.v23.security.access.Permissions;
import io.v.v23.verror.VException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.joda.time.Duration;

/**
 * The namespace service, served under a name through the runtime stand-in. Names are paths of
 * elements joined by '/'.
 */
public final class NamespaceService {
    private static final Type GLOB_REPLY = new TypeToken<GlobReply>() {}.getType();

    /**
     * What is known of one name: the servers mounted there, with the time each mount ends, and
     * the name's permissions with their version.
     */
    private static final class Entry {
        final Map<String, Long> servers = new LinkedHashMap<>();
        Permissions perms;
        String version = "";
    }

    private final TreeMap<String, Entry> names = new TreeMap<>();
    private final Map<String, List<String>> cache = new HashMap<>();
    private boolean caching = true;
    private List<String> roots = new ArrayList<>();
    private long versions;

    public synchronized void mount(VContext ctx, StreamServerCall call, String name, String server,
            Duration ttl, boolean replace) {
        final Entry entry = entry(name);
        if (replace) {
            entry.servers.clear();
        }
        entry.servers.put(server, ttl.getMillis() == 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() + ttl.getMillis());
    }

    public synchronized void unmount(VContext ctx, StreamServerCall call, String name,
            String server) {
        final Entry entry = names.get(name);
        if (entry != null) {
            entry.servers.remove(server);
        }
        expire();
    }

    /**
     * The servers mounted at name, or at its longest mounted prefix with the rest of the name
     * joined to each.
     */
    public synchronized List<String> resolve(VContext ctx, StreamServerCall call, String name)
            throws VException {
        if (caching && cache.containsKey(name)) {
            return cache.get(name);
        }
        expire();
        for (String prefix = name; ; prefix = prefix.substring(0, prefix.lastIndexOf('/'))) {
            final Entry entry = names.get(prefix);
            if (entry != null && !entry.servers.isEmpty()) {
                final String rest = name.substring(prefix.length());
                final List<String> servers = new ArrayList<>();
                for (String server : entry.servers.keySet()) {
                    servers.add(server + rest);
                }
                if (caching) {
                    cache.put(name, servers);
                }
                return servers;
            }
            if (prefix.lastIndexOf('/') < 0) {
                throw new VException("Nothing is mounted at " + name);
            }
        }
    }

    public synchronized List<String> resolveToMountTable(VContext ctx, StreamServerCall call,
            String name) {
        final List<String> found = new ArrayList<>();
        for (String root : roots) {
            found.add(root + "/" + name);
        }
        return found;
    }

    public synchronized boolean flushCacheEntry(VContext ctx, StreamServerCall call, String name) {
        return cache.remove(name) != null;
    }

    public synchronized void disableCache(VContext ctx, StreamServerCall call, boolean disable) {
        caching = !disable;
        if (disable) {
            cache.clear();
        }
    }

    public synchronized List<String> roots(VContext ctx, StreamServerCall call) {
        return new ArrayList<>(roots);
    }

    public synchronized void setRoots(VContext ctx, StreamServerCall call, List<String> roots) {
        this.roots = new ArrayList<>(roots);
    }

    /**
     * Sets name's permissions. A version that is not empty must be the current one; each set
     * makes a new version.
     */
    public synchronized void setPermissions(VContext ctx, StreamServerCall call, String name,
            Permissions perms, String version) throws VException {
        final Entry entry = entry(name);
        if (!Strings.isNullOrEmpty(version) && !version.equals(entry.version)) {
            throw new VException("Version " + version + " of " + name + " is not the current one");
        }
        entry.perms = perms;
        entry.version = String.valueOf(++versions);
    }

    /**
     * Gives name's permissions and their version.
     */
    public synchronized Object[] getPermissions(VContext ctx, StreamServerCall call, String name) {
        final Entry entry = names.containsKey(name) ? names.get(name) : new Entry();
        return new Object[] {entry.perms, entry.version};
    }

    public synchronized void delete(VContext ctx, StreamServerCall call, String name,
            boolean deleteSubtree) throws VException {
        expire();
        final Map<String, Entry> below = names.subMap(name + "/", name + "0");
        if (!below.isEmpty() && !deleteSubtree) {
            throw new VException(name + " has names below it");
        }
        below.clear();
        names.remove(name);
    }

    /**
     * Streams a reply for each mounted name that matches pattern, element by element: '*'
     * matches any characters within an element, '...' any number of elements.
     */
    public void glob(VContext ctx, StreamServerCall call, String pattern) throws VException {
        final String[] elements = pattern.split("/");
        final List<GlobReply> found = new ArrayList<>();
        synchronized (this) {
            expire();
            for (Map.Entry<String, Entry> e : names.entrySet()) {
                if (!e.getValue().servers.isEmpty()
                        && matches(elements, 0, e.getKey().split("/"), 0)) {
                    found.add(new GlobReply(
                            e.getKey(), new ArrayList<>(e.getValue().servers.keySet())));
                }
            }
        }
        for (GlobReply reply : found) {
            VFutures.sync(call.send(reply, GLOB_REPLY));
        }
    }

    private static boolean matches(String[] pattern, int i, String[] name, int j) {
        if (i == pattern.length) {
            return j == name.length;
        }
        if (pattern[i].equals("...")) {
            for (int k = j; k <= name.length; k++) {
                if (matches(pattern, i + 1, name, k)) {
                    return true;
                }
            }
            return false;
        }
        final List<String> quoted = new ArrayList<>();
        for (String part : pattern[i].split("\\*", -1)) {
            quoted.add(Pattern.quote(part));
        }
        return j < name.length && name[j].matches(Joiner.on(".*").join(quoted))
                && matches(pattern, i + 1, name, j + 1);
    }

    private Entry entry(String name) {
        Entry entry = names.get(name);
        if (entry == null) {
            entry = new Entry();
            names.put(name, entry);
        }
        return entry;
    }

    /**
     * Drops the mounts past their ttl, and the names left with no mounts and no permissions.
     */
    private void expire() {
        final long now = System.currentTimeMillis();
        for (Iterator<Entry> entries = names.values().iterator(); entries.hasNext(); ) {
            final Entry entry = entries.next();
            for (Iterator<Long> end = entry.servers.values().iterator(); end.hasNext(); ) {
                if (end.next() <= now) {
                    end.remove();
                }
            }
            if (entry.servers.isEmpty() && entry.perms == null) {
                entries.remove();
            }
        }
    }
}
