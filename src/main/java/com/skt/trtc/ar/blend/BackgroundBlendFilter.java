/*
 * Rebuilds and runs a two-stage GL overlay pass for background blending from a list of AR filters.
 * setFilters and setDimensions only record their input and mark the object dirty. The next draw
 * releases any old OverlayRenderers and builds new ones, so a change takes effect on the draw
 * after it is made. The first stage runs every AR filter's Filter and then a mask overlay over the
 * mask texture. The second stage draws the texture of the blend reader through a plain Filter.
 * release drops the filters and renderers.
 */
package com.skt.trtc.ar.blend;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.ar.OverlayRenderer;
import com.skt.trtc.ar.filter.ArFilter;
import com.skt.trtc.gl.filter.Filter;
import com.skt.trtc.gl.filter.GroupFilter;
import com.skt.trtc.gl.MaskOverlayFilter;
import com.skt.trtc.gl.filter.Rotation;
import com.skt.trtc.render.PixelBufferReader;

import java.util.List;

public class BackgroundBlendFilter {
    private static final String TAG = "ar.BackgroundBlendFilter";

    private int width = -1;
    private int height = -1;
    private int rotation = -1;
    private OverlayRenderer blendFilter = null;
    private OverlayRenderer imageFilter = null;
    private boolean dirty = false;
    private MaskOverlayFilter backgroundMask = null;
    private List<ArFilter> arFilters = null;


    public BackgroundBlendFilter() {
        TrtcLog.verbose(TAG, "BackgroundBlendFilter()");

        backgroundMask = new MaskOverlayFilter();
        dirty = true;
    }

    public boolean hasArFilters() {
        return ((arFilters != null) && (arFilters.size() > 0));
    }

    public void draw(int maskTextureId, int maskPartId, PixelBufferReader texReaderForBlend, PixelBufferReader texReaderForImage) {
        if(dirty == true) {
            if (imageFilter != null) {
                imageFilter.release();
                imageFilter = null;
            }

            if (blendFilter != null) {
                blendFilter.release();
                blendFilter = null;
            }

            if ((arFilters != null) && (arFilters.size() > 0)) {
                GroupFilter filters = new GroupFilter();

                for (int i = 0; i < arFilters.size(); i++) {
                    ArFilter arFilter = arFilters.get(i);

                    // Entries that are null or have no Filter are skipped, so the group holds only
                    // usable filters, in list order.
                    if ((arFilter != null) && (arFilter.getFilter() != null))
                        filters.addFilter(arFilter.getFilter());
                }

                // The mask overlay is added after all AR filters, so it comes last in the group.
                if (backgroundMask != null) {
                    filters.addFilter(backgroundMask);
                    // maskPartId is applied here and again on every draw below.
                    backgroundMask.setMaskPartId(maskPartId);
                }

                if (filters.getFilters().size() > 0) {
                    // Both renderers use the size last given to setDimensions, which is -1 by -1
                    // before any call.
                    blendFilter = new OverlayRenderer(filters, width, height, Rotation.NORMAL, false, true);

                    final Filter filterBg = new Filter();
                    imageFilter = new OverlayRenderer(filterBg, width, height, Rotation.NORMAL, false, true);
                }
            }

            // Cleared even when no renderer was built, so a null or empty list keeps draw a no-op
            // until setFilters or a size change marks it dirty again.
            dirty = false;
        }

        if (blendFilter != null) {
            if (backgroundMask != null) {
                backgroundMask.setMaskPartId(maskPartId);
            }
            // The renderer's setRotation is given the framebuffer id of texReaderForBlend, and
            // then the mask texture is drawn through the group.
            blendFilter.setRotation(texReaderForBlend.getFramebufferId());
            blendFilter.draw(maskTextureId);
        }

        if (imageFilter != null) {
            // The second stage takes the texture of texReaderForBlend and is given the framebuffer
            // id of texReaderForImage.
            imageFilter.setRotation(texReaderForImage.getFramebufferId());
            imageFilter.draw(texReaderForBlend.getTextureId());
        }
    }

    public void release() {
        // Nulling the list and mask means any later draw builds nothing until setFilters supplies
        // a non-empty list.
        arFilters = null;
        backgroundMask = null;

        if (imageFilter != null) {
            TrtcLog.info(TAG, "image release()");
            imageFilter.release();
            imageFilter = null;
        }

        if (blendFilter != null) {
            TrtcLog.info(TAG, "blend release()");
            blendFilter.release();
            blendFilter = null;
        }
    }

    public void setFilters(List<ArFilter> filterList) {
        TrtcLog.info(TAG, "setFilters() - arFilters= " + filterList);

        backgroundMask = null;

        arFilters = filterList;
        // A mask overlay exists only for a non-empty list; a null or empty list leaves it null,
        // and the next draw builds no renderers.
        if ((arFilters != null) && (arFilters.size() > 0)) {
            backgroundMask = new MaskOverlayFilter();
        }

        dirty = true;
    }

    public void setDimensions(int renderWidth, int renderHeight, int rotation) {
        // The fields start at -1, so the first call always marks dirty. Repeating the same size
        // and rotation, e.g. 720x1280 at 90 twice, causes no rebuild.
        if ((width != renderWidth) || (height != renderHeight) || (this.rotation != rotation)) {
            width = renderWidth;
            height = renderHeight;
            this.rotation = rotation;

            dirty = true;
        }
    }
}
