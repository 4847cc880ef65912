// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
