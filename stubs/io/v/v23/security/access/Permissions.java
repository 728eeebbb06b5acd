// Stand-in for the RPC runtime's permissions.
package io.v.v23.security.access;

import java.util.HashMap;
import java.util.List;

/**
 * Maps each tag name to the patterns allowed it.
 */
public class Permissions extends HashMap<String, List<String>> {
}
