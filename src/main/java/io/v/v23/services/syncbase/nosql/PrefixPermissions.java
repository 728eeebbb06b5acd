package io.v.v23.services.syncbase.nosql;

import io.v.v23.security.access.Permissions;

/**
 * The permissions set for the keys of a table that start with a prefix.
 */
public final class PrefixPermissions {
    private final String prefix;
    private final Permissions perms;

    public PrefixPermissions(String prefix, Permissions perms) {
        this.prefix = prefix;
        this.perms = perms;
    }

    public String getPrefix() {
        return prefix;
    }

    public Permissions getPerms() {
        return perms;
    }
}
