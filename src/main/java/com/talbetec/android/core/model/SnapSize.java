/*
 * Immutable pair of integer width and height, set once at construction.
 */
package com.talbetec.android.core.model;

public final class SnapSize {
    public final int width;
    public final int height;

    public SnapSize(int w, int h) {
        width = w;
        height = h;
    }
}
