// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.entity;

public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK }
