/*
 * Package-wide mutable static state: any class here may read or overwrite both limits directly.
 */
package com.garbenor.sholawat_nabi_terbaik;

/**
 * The largest bitmap size the device can draw, recorded by MaxTextureSizeLinearLayout. 0 until a
 * hardware-accelerated draw has recorded it.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
