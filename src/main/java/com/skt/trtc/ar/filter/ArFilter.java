/*
 * Contract for an AR effect: it supplies a GL Filter, can be configured from face tracks and a
 * size, and reports readiness and whether a mask is needed.
 */
package com.skt.trtc.ar.filter;

import com.skt.trtc.ar.FaceTrack;
import com.skt.trtc.gl.filter.Filter;

import java.util.ArrayList;

public interface ArFilter {
    public Filter getFilter();
    public void configure(ArrayList<FaceTrack> info, int width, int height, int rotation);
    public boolean isMaskRequired();
    public boolean isReady();
    public void setDimensions(int renderWidth, int renderHeight, int rotation);
}
