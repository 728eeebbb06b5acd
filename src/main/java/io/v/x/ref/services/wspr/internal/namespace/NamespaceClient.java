package io.v.x.ref.services.wspr.internal.namespace;

import com.google.common.util.concurrent.ListenableFuture;

import io.v.v23.Options;
import io.v.v23.context.VContext;
import io.v.v23.naming.GlobReply;
import io.v.v23.security.access.Permissions;
import io.v.v23.vdl.ClientRecvStream;

import java.util.List;

import javax.annotation.CheckReturnValue;

import org.joda.time.Duration;

/**
 * Client side of the Namespace service. Each method has an overload without Options, and that
 * overload passes null options.
 */
public interface NamespaceClient {
    /**
     * The results of getPermissions: a name's permissions and their version.
     */
    public static final class GetPermissionsOut {
        public Permissions perms;
        public String version;
    }

    // Glob streams a reply for each mounted name that matches pattern.
    ClientRecvStream<GlobReply, Void> glob(VContext _context, String pattern);
    ClientRecvStream<GlobReply, Void> glob(VContext _context, String pattern, Options _opts);
    // Mount mounts server under name for ttl; replace puts it in place of those mounted there.
    @CheckReturnValue
    ListenableFuture<Void> mount(VContext _context, String name, String server, Duration ttl, boolean replace);
    @CheckReturnValue
    ListenableFuture<Void> mount(VContext _context, String name, String server, Duration ttl, boolean replace, Options _opts);
    // Unmount removes server from name.
    @CheckReturnValue
    ListenableFuture<Void> unmount(VContext _context, String name, String server);
    @CheckReturnValue
    ListenableFuture<Void> unmount(VContext _context, String name, String server, Options _opts);
    // Resolve gives the servers that name resolves to.
    @CheckReturnValue
    ListenableFuture<List<String>> resolve(VContext _context, String name);
    @CheckReturnValue
    ListenableFuture<List<String>> resolve(VContext _context, String name, Options _opts);
    // ResolveToMountTable gives the names of the mount table entry for name.
    @CheckReturnValue
    ListenableFuture<List<String>> resolveToMountTable(VContext _context, String name);
    @CheckReturnValue
    ListenableFuture<List<String>> resolveToMountTable(VContext _context, String name, Options _opts);
    // FlushCacheEntry drops name from the resolution cache and says whether it was there.
    @CheckReturnValue
    ListenableFuture<Boolean> flushCacheEntry(VContext _context, String name);
    @CheckReturnValue
    ListenableFuture<Boolean> flushCacheEntry(VContext _context, String name, Options _opts);
    // DisableCache turns the resolution cache off (true) or on (false).
    @CheckReturnValue
    ListenableFuture<Void> disableCache(VContext _context, boolean disable);
    @CheckReturnValue
    ListenableFuture<Void> disableCache(VContext _context, boolean disable, Options _opts);
    // Roots gives the roots of the namespace.
    @CheckReturnValue
    ListenableFuture<List<String>> roots(VContext _context);
    @CheckReturnValue
    ListenableFuture<List<String>> roots(VContext _context, Options _opts);
    // SetRoots replaces the roots of the namespace.
    @CheckReturnValue
    ListenableFuture<Void> setRoots(VContext _context, List<String> roots);
    @CheckReturnValue
    ListenableFuture<Void> setRoots(VContext _context, List<String> roots, Options _opts);
    // SetPermissions sets the permissions of name. A version that is not empty must be the
    // current one.
    @CheckReturnValue
    ListenableFuture<Void> setPermissions(VContext _context, String name, Permissions perms, String version);
    @CheckReturnValue
    ListenableFuture<Void> setPermissions(VContext _context, String name, Permissions perms, String version, Options _opts);
    // GetPermissions gives the permissions of name and their version.
    @CheckReturnValue
    ListenableFuture<GetPermissionsOut> getPermissions(VContext _context, String name);
    @CheckReturnValue
    ListenableFuture<GetPermissionsOut> getPermissions(VContext _context, String name, Options _opts);
    // Delete removes name, and with deleteSubtree the names below it.
    @CheckReturnValue
    ListenableFuture<Void> delete(VContext _context, String name, boolean deleteSubtree);
    @CheckReturnValue
    ListenableFuture<Void> delete(VContext _context, String name, boolean deleteSubtree, Options _opts);
}
