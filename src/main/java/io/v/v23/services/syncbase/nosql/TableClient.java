package io.v.v23.services.syncbase.nosql;

import com.google.common.util.concurrent.ListenableFuture;

import io.v.v23.Options;
import io.v.v23.context.VContext;
import io.v.v23.security.access.Permissions;
import io.v.v23.vdl.ClientRecvStream;

import java.util.List;

import javax.annotation.CheckReturnValue;

/**
 * Client side of a table. Each method has an overload without Options, and that overload passes
 * null options. Every call names the schema version it expects.
 */
public interface TableClient {
    // Create creates this table with the given permissions. It fails if the table exists.
    @CheckReturnValue
    ListenableFuture<Void> create(VContext _context, int schemaVersion, Permissions perms);
    @CheckReturnValue
    ListenableFuture<Void> create(VContext _context, int schemaVersion, Permissions perms, Options _opts);
    // Destroy destroys this table with all its rows.
    @CheckReturnValue
    ListenableFuture<Void> destroy(VContext _context, int schemaVersion);
    @CheckReturnValue
    ListenableFuture<Void> destroy(VContext _context, int schemaVersion, Options _opts);
    // Exists returns true only if this table exists.
    @CheckReturnValue
    ListenableFuture<Boolean> exists(VContext _context, int schemaVersion);
    @CheckReturnValue
    ListenableFuture<Boolean> exists(VContext _context, int schemaVersion, Options _opts);
    // GetPermissions returns the current permissions of this table.
    @CheckReturnValue
    ListenableFuture<Permissions> getPermissions(VContext _context, int schemaVersion);
    @CheckReturnValue
    ListenableFuture<Permissions> getPermissions(VContext _context, int schemaVersion, Options _opts);
    // SetPermissions replaces the permissions of this table.
    @CheckReturnValue
    ListenableFuture<Void> setPermissions(VContext _context, int schemaVersion, Permissions perms);
    @CheckReturnValue
    ListenableFuture<Void> setPermissions(VContext _context, int schemaVersion, Permissions perms, Options _opts);
    // DeleteRange deletes the rows whose keys k satisfy start <= k < limit. An empty limit sets
    // no upper bound.
    @CheckReturnValue
    ListenableFuture<Void> deleteRange(VContext _context, int schemaVersion, byte[] start, byte[] limit);
    @CheckReturnValue
    ListenableFuture<Void> deleteRange(VContext _context, int schemaVersion, byte[] start, byte[] limit, Options _opts);
    // Scan streams the rows whose keys k satisfy start <= k < limit, in key order. An empty
    // limit sets no upper bound.
    ClientRecvStream<KeyValue, Void> scan(VContext _context, int schemaVersion, byte[] start, byte[] limit);
    ClientRecvStream<KeyValue, Void> scan(VContext _context, int schemaVersion, byte[] start, byte[] limit, Options _opts);
    // GetPrefixPermissions returns the permissions of each prefix that key starts with, longest
    // prefix first.
    @CheckReturnValue
    ListenableFuture<List<PrefixPermissions>> getPrefixPermissions(VContext _context, int schemaVersion, String key);
    @CheckReturnValue
    ListenableFuture<List<PrefixPermissions>> getPrefixPermissions(VContext _context, int schemaVersion, String key, Options _opts);
    // SetPrefixPermissions sets the permissions of the keys that start with prefix.
    @CheckReturnValue
    ListenableFuture<Void> setPrefixPermissions(VContext _context, int schemaVersion, String prefix, Permissions perms);
    @CheckReturnValue
    ListenableFuture<Void> setPrefixPermissions(VContext _context, int schemaVersion, String prefix, Permissions perms, Options _opts);
    // DeletePrefixPermissions removes the permissions set for prefix.
    @CheckReturnValue
    ListenableFuture<Void> deletePrefixPermissions(VContext _context, int schemaVersion, String prefix);
    @CheckReturnValue
    ListenableFuture<Void> deletePrefixPermissions(VContext _context, int schemaVersion, String prefix, Options _opts);
}
