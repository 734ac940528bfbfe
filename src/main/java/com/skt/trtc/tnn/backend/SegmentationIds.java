package com.skt.trtc.tnn.backend;

import com.skt.trtc.ResourceIds;

public class SegmentationIds {
    /**
     * Model identifier from ResourceIds, inherited by every BackendBase subclass.
     */
    public static final int portraitSegmentation = ResourceIds.portrait_segmentation;
}
