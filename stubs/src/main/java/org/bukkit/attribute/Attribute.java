// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
