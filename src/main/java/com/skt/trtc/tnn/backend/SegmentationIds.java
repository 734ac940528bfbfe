/*
 * Holds the raw resource id of the portrait segmentation model as a shared constant.
 */
package com.skt.trtc.tnn.backend;

import com.skt.trtc.R;

public class SegmentationIds {
    public static final int portraitSegmentation = R.raw.portrait_segmentation;
}
