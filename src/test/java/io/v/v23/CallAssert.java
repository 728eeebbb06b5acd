package io.v.v23;

import static org.junit.Assert.fail;

import com.google.common.util.concurrent.ListenableFuture;

import io.v.v23.security.access.Permissions;
import io.v.v23.verror.VException;

import java.util.Arrays;

/**
 * What the client tests share: a call that must fail, and permissions to pass around.
 */
public final class CallAssert {
    private CallAssert() {
    }

    public static void assertFails(ListenableFuture<?> call) {
        try {
            VFutures.sync(call);
            fail("The call succeeded");
        } catch (VException e) {
            // As expected.
        }
    }

    /**
     * Permissions that give the Admin tag to who alone.
     */
    public static Permissions perms(String who) {
        final Permissions perms = new Permissions();
        perms.put("Admin", Arrays.asList(who));
        return perms;
    }
}
