package com.skt.trtc.view;

/**
 * How the local and remote pictures share the screen during an AR interaction.
 */
public enum LayoutMode {
    LAYERED,
    CIRCLE_LAYERED,
    HORIZONTAL_SPLIT,
    VERTICAL_SPLIT,
    DIAGONAL_SPLIT,
}
