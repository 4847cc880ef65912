package com.syletia.seasons.api;

/** Live privacy settings, and which of them may be shown. */
public record LivePrivacy(boolean figure, boolean inventory, boolean online, boolean figureAllowed, boolean inventoryAllowed, boolean onlineAllowed) {}
