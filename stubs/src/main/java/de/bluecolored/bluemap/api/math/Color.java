// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api.math;

public record Color(int r, int g, int b, float alpha) {}
