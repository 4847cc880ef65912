package com.syletia.seasons.core.port;

/** A player's game mode, as the core reasons about it. */
public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
