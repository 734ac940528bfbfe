/*
 * Runs a mask filter followed by a blur over a texture. The OverlayRenderer is rebuilt whenever
 * the size, rotation or blur radius changes. The radius is read on each draw from the session's
 * item extra for the orientation given to setSession.
 */
package com.skt.trtc.ar.blend;

import com.skt.trtc.ArContentsImpl;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.ar.OverlayRenderer;
import com.skt.trtc.gl.BlurFilter;
import com.skt.trtc.gl.filter.GroupFilter;
import com.skt.trtc.gl.MaskFilter;
import com.skt.trtc.gl.filter.Rotation;
import com.skt.trtc.render.PixelBufferReader;

public class BackgroundMaskFilter {
    private static final String TAG = "ar.BackgroundMaskFilter";

    private ArContentsImpl session;
    private float blurRadius = 0f;
    private int width = -1;
    private int height = -1;
    private int rotation = -1;
    private OverlayRenderer filter = null;
    private boolean dirty = false;
    private MaskFilter maskFilter = null;
    private BlurFilter blurFilter = null;
    private int orientation = 0;

    public void draw(int texId, PixelBufferReader texReader) {
        // Without a session, or without an extra for this orientation, the radius defaults to 5.
        // getItemExtra is called twice, once to test and once to read.
        float newBlurRadius = (session == null || session.getItemExtra(orientation) == null) ? 5 : session.getItemExtra(orientation).getValue();
        // A radius of zero or less becomes 3, e.g. an extra value of -2 draws with 3. The result
        // is always positive and blurRadius starts at 0, so the first draw always rebuilds.
        if (newBlurRadius <= 0) {
            newBlurRadius = 3.0f;
        }

        if (newBlurRadius != blurRadius) {
            blurRadius = newBlurRadius;

            dirty = true;
        }

        if (dirty) {
            if (filter != null) {
                filter.release();
                filter = null;
            }

            // The group holds the mask first and the blur second. The radius is fixed when the
            // group is built, which is why a radius change needs this rebuild.
            GroupFilter groupFilter = new GroupFilter();

            maskFilter = new MaskFilter();
            groupFilter.addFilter(maskFilter);

            blurFilter = new BlurFilter();
            blurFilter.setBlurRadius(blurRadius);
            groupFilter.addFilter(blurFilter);

            filter = new OverlayRenderer(groupFilter, width, height, Rotation.NORMAL, false, true);
            dirty = false;
        }

        if (filter != null) {
            // setRotation receives the framebuffer id of texReader before texId is drawn.
            filter.setRotation(texReader.getFramebufferId());
            filter.draw(texId);
        }
    }

    public void release() {
        if (filter != null) {
            TrtcLog.info(TAG, "release()");
            filter.release();
            filter = null;
        }
    }

    public void setDimensions(int renderWidth, int renderHeight, int rotation) {
        // The fields start at -1, so the first call always marks dirty; the rebuild waits for the
        // next draw.
        if ((width != renderWidth) || (height != renderHeight) || (this.rotation != rotation)) {
            width = renderWidth;
            height = renderHeight;
            this.rotation = rotation;
            dirty = true;
        }
    }

    /**
     * Only stores the references; the next draw reads the new extra, and a changed radius there
     * triggers a rebuild.
     */
    public void setSession(ArContentsImpl session, int deviceOrientation) {
        this.session = session;
        this.orientation = deviceOrientation;
    }
}
