// Stand-in for the table server, which can't be had: one table, kept in memory.
package io.v.standin;

import com.google.common.reflect.TypeToken;

import io.v.v23.VFutures;
import io.v.v23.context.VContext;
import io.v.v23.rpc.StreamServerCall;
import io.v.v23.security.access.Permissions;
import io.v.v23.services.syncbase.nosql.KeyValue;
import io.v.v23.services.syncbase.nosql.PrefixPermissions;
import io.v.v23.verror.VException;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The server of one table, served under a name through the runtime stand-in. The schema version
 * of each call is passed through unchecked.
 */
public final class TableService {
    private static final Type KEY_VALUE = new TypeToken<KeyValue>() {}.getType();

    private final TreeMap<String, byte[]> rows = new TreeMap<>();
    private final TreeMap<String, Permissions> prefixPerms = new TreeMap<>();
    private boolean exists;
    private Permissions perms;

    /**
     * Writes a row, as no call of the table client does.
     */
    public synchronized void put(String key, byte[] value) {
        rows.put(key, value);
    }

    public synchronized void create(VContext ctx, StreamServerCall call, int schemaVersion,
            Permissions perms) throws VException {
        if (exists) {
            throw new VException("The table exists already");
        }
        exists = true;
        this.perms = perms;
    }

    public synchronized boolean exists(VContext ctx, StreamServerCall call, int schemaVersion) {
        return exists;
    }

    public synchronized void destroy(VContext ctx, StreamServerCall call, int schemaVersion)
            throws VException {
        check();
        exists = false;
        rows.clear();
        prefixPerms.clear();
    }

    public synchronized Permissions getPermissions(VContext ctx, StreamServerCall call,
            int schemaVersion) throws VException {
        check();
        return perms;
    }

    public synchronized void setPermissions(VContext ctx, StreamServerCall call, int schemaVersion,
            Permissions perms) throws VException {
        check();
        this.perms = perms;
    }

    public void scan(VContext ctx, StreamServerCall call, int schemaVersion, byte[] start,
            byte[] limit) throws VException {
        final List<KeyValue> found = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, byte[]> row : range(start, limit).entrySet()) {
                found.add(new KeyValue(row.getKey(), row.getValue()));
            }
        }
        for (KeyValue row : found) {
            VFutures.sync(call.send(row, KEY_VALUE));
        }
    }

    public synchronized void deleteRange(VContext ctx, StreamServerCall call, int schemaVersion,
            byte[] start, byte[] limit) throws VException {
        range(start, limit).clear();
    }

    public synchronized void setPrefixPermissions(VContext ctx, StreamServerCall call,
            int schemaVersion, String prefix, Permissions perms) throws VException {
        check();
        prefixPerms.put(prefix, perms);
    }

    public synchronized List<PrefixPermissions> getPrefixPermissions(VContext ctx,
            StreamServerCall call, int schemaVersion, String key) throws VException {
        check();
        final List<PrefixPermissions> found = new ArrayList<>();
        // Longer prefixes of key sort after shorter ones, so the descending map lists them first.
        for (Map.Entry<String, Permissions> entry : prefixPerms.descendingMap().entrySet()) {
            if (key.startsWith(entry.getKey())) {
                found.add(new PrefixPermissions(entry.getKey(), entry.getValue()));
            }
        }
        return found;
    }

    public synchronized void deletePrefixPermissions(VContext ctx, StreamServerCall call,
            int schemaVersion, String prefix) throws VException {
        check();
        prefixPerms.remove(prefix);
    }

    /**
     * The rows whose keys k satisfy start <= k < limit; an empty limit sets no upper bound.
     */
    private SortedMap<String, byte[]> range(byte[] start, byte[] limit) throws VException {
        check();
        final String from = new String(start, StandardCharsets.UTF_8);
        return limit.length == 0 ? rows.tailMap(from)
                : rows.subMap(from, new String(limit, StandardCharsets.UTF_8));
    }

    private void check() throws VException {
        if (!exists) {
            throw new VException("The table doesn't exist");
        }
    }
}
