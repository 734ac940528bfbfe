/*
 * Applies a list of AR filters to a texture, drawing into an output target through a filter graph
 * built from the filters' GL filters. Changing the filter list or the size marks the graph dirty,
 * and the next process call rebuilds it. After that, every process call passes the current face
 * tracks and size to each filter before drawing.
 */
package com.skt.trtc.ar;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.ar.filter.ArFilter;
import com.skt.trtc.gl.filter.GroupFilter;
import com.skt.trtc.gl.filter.Rotation;
import com.skt.trtc.render.PixelBufferReader;

import java.util.ArrayList;
import java.util.List;

class VideoFilter {
    private static final String TAG = "ar.VideoFilter";

    private int width = -1;
    private int height = -1;
    private int rotation = -1;

    /**
     * Face tracks passed to every filter on each process call; the list is stored as given.
     */
    private ArrayList<FaceTrack> stages;
    /**
     * Set by setFilters and by a size change; when it is true, process rebuilds the graph.
     */
    private boolean dirty;

    private List<ArFilter> arFilters = null;
    private OverlayRenderer filterGraph = null;

    VideoFilter() {
        dirty = false;
    }

    /**
     * Returns true when at least one filter is ready and at least one filter requires a mask; the
     * two checks can be met by different filters.
     */
    boolean isActive() {
        if (hasEnabledFilter()) {
            for (int i = 0; i < arFilters.size(); ++i) {
                if (arFilters.get(i) != null && arFilters.get(i).isMaskRequired()) {
                    return true;
                }
            }
        }

        return false;
    }

    boolean hasEnabledFilter() {
        if (arFilters == null || arFilters.size() == 0) {
            return false;
        }

        for (ArFilter filter : arFilters) {
            if (filter != null && filter.isReady()) {
                return true;
            }
        }

        return false;
    }

    public void process(int inputTextureId,
                        PixelBufferReader output) {
        // The old graph is released before a new one is built, so a rebuild with no usable filters
        // leaves filterGraph null, and process then draws nothing.
        if (dirty) {
            if (filterGraph != null) {
                filterGraph.release();
                filterGraph = null;
            }

            if (arFilters != null && arFilters.size() > 0) {
                GroupFilter trackingGroup = new GroupFilter();
                int i = 0;

                for (i = 0; i < arFilters.size(); ++i) {
                    if (arFilters.get(i) == null) {
                        continue;
                    }

                    arFilters.get(i).setDimensions(width, height, rotation);
                    if (arFilters.get(i).getFilter() != null) {
                        trackingGroup.addFilter(arFilters.get(i).getFilter());
                    }
                }

                // A graph is built only when at least one filter supplies a GL filter.
                if (trackingGroup.getFilters().size() > 0) {
                    filterGraph = new OverlayRenderer(
                            trackingGroup, width, height, Rotation.NORMAL, false, true);
                }
            }

            dirty = false;
        }

        if (filterGraph != null) {
            if (arFilters != null) {
                for (int i = 0; i < arFilters.size(); ++i) {
                    if (arFilters.get(i) == null) {
                        continue;
                    }

                    // Runs on every frame with the latest face tracks, after any rebuild above.
                    arFilters.get(i).configure(stages, width, height, rotation);
                }
            }

            filterGraph.setRotation(output.getFramebufferId());
            filterGraph.draw(inputTextureId);
        }
    }

    public void release() {
        if (filterGraph != null) {
            TrtcLog.info(TAG, "release()");

            filterGraph.release();
            filterGraph = null;
        }
    }

    void setStages(ArrayList<FaceTrack> trackings) {
        this.stages = trackings;
    }

    void setFilters(List<ArFilter> arFilters) {
        TrtcLog.info(TAG, "setFilters() - arFilters= " + arFilters);

        // Keeps the caller's list itself, not a copy, so later changes to that list are seen here.
        this.arFilters = arFilters;
        dirty = true;
    }

    public void setSize(int width, int height, int rotation) {
        if (this.width != width ||
                this.height != height ||
                this.rotation != rotation) {
            TrtcLog.verbose(TAG,
                    "setSize() - width= " + width + ", height: " + height + ", rotation: " + rotation);

            this.width = width;
            this.height = height;
            this.rotation = rotation;
            dirty = true;

            // Filters get the new size at once, not only at the next rebuild.
            for (int i = 0; arFilters != null && i < arFilters.size(); ++i) {
                if (arFilters.get(i) == null) {
                    continue;
                }

                arFilters.get(i).setDimensions(width, height, rotation);
            }
        }
    }
}
