/*
 * Wraps one colour or image effect chosen by name, with no face tracking or mask. selectFilter
 * builds the Filter and getFilter hands it out; the Filter is null until a name is accepted.
 */
package com.skt.trtc.ar.filter;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.ar.FaceTrack;
import com.skt.trtc.gl.BlurFilter;
import com.skt.trtc.gl.FalseColorFilter;
import com.skt.trtc.gl.filter.Filter;
import com.skt.trtc.gl.GammaFilter;
import com.skt.trtc.gl.GrayscaleFilter;
import com.skt.trtc.gl.HalftoneFilter;
import com.skt.trtc.gl.MonochromeFilter;
import com.skt.trtc.gl.MosaicFilter;
import com.skt.trtc.gl.RgbFilter;
import com.skt.trtc.gl.SepiaFilter;
import com.skt.trtc.gl.SketchFilter;
import com.skt.trtc.gl.SmoothToonFilter;

import java.util.ArrayList;

public class ArFilterCustom implements ArFilter {
    private Filter filter;

    /**
     * Maps intensity linearly, so 0 gives minVal and 10 gives maxVal; e.g. intensity 5 over 0..3
     * gives 1.5. Values outside 0..10 extrapolate, e.g. 20 over 0..3 gives 6.
     */
    private float interpolate(long fraction, float minVal, float maxVal) {
        return minVal + ((maxVal - minVal) * fraction / 10f);
    }

    @Override
    public boolean isMaskRequired() { return false; }

    @Override
    public boolean isReady() { return true; }

    @Override
    public void configure(ArrayList<FaceTrack> info, int width, int height, int rotation) {
        // do nothing
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public void setDimensions(int renderWidth, int renderHeight, int rotation) {

    }

    /**
     * Names match ignoring case, and a null name throws NullPointerException. Each accepted name
     * replaces the current filter with a new one. An unknown name logs an error, returns false and
     * keeps the previous filter.
     */
    public boolean selectFilter(String filterName, long intensity) {
        if (filterName.equalsIgnoreCase("False Color")) {
            filter = new FalseColorFilter();
        }
        else if (filterName.equalsIgnoreCase("Sepia tone")) {
            filter = new SepiaFilter(interpolate(intensity, 0f, 2f));
        }
        else if (filterName.equalsIgnoreCase("Grayscale")) {
            filter = new GrayscaleFilter();
        }
        else if (filterName.equalsIgnoreCase("Gamma")) {
            filter = new GammaFilter(interpolate(intensity, 0f, 3f));
        }
        else if (filterName.equalsIgnoreCase("Smooth toon")) {
            filter = new SmoothToonFilter();
        }
        else if (filterName.equalsIgnoreCase("Halftone")) {
            filter = new HalftoneFilter();
        }
        else if (filterName.equalsIgnoreCase("Monochrome")) {
            filter = new MonochromeFilter();
        }
        else if (filterName.equalsIgnoreCase("Mosaic")) {
            // Mosaic maps 0..10 onto 1..100, e.g. intensity 3 gives 1 + 99 * 0.3 = 30.7.
            filter = new MosaicFilter(interpolate(intensity, 1f, 100f));
        }
        else if (filterName.equalsIgnoreCase("RGB")) {
            filter = new RgbFilter();
        }
        else if (filterName.equalsIgnoreCase("Sketch")) {
            filter = new SketchFilter();
        }
        else if (filterName.equalsIgnoreCase("Blur")) {
            // Blur takes the raw intensity, not an interpolated value.
            filter = new BlurFilter(intensity);
        }
        else
        {
            TrtcLog.error("ar.ArFilterCustom", "ArFilterCustom unsupported filter name " + filterName);
            return false;
        }

        return true;
    }
}
