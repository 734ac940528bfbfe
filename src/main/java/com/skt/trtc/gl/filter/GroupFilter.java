/*
 * Runs a chain of filters as one filter, rendering each stage into an offscreen texture that feeds
 * the next. updateMergedFilters flattens nested GroupFilters into mergedFilters, the list onDraw
 * walks, while init, size changes and release go to the top-level filters list.
 * onOutputSizeChanged creates one framebuffer and texture for every stage except the last, and
 * onDraw draws nothing until those exist and the filter is initialized.
 */
package com.skt.trtc.gl.filter;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import com.skt.trtc.filter.texture.TextureCoords;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupFilter extends Filter {
    protected List<Filter> filters;
    /**
     * Flattened leaf filters in draw order; null until the first update runs.
     */
    protected List<Filter> mergedFilters;
    /**
     * framebuffers[i] and textures[i] hold the output of merged stage i, so each array has one
     * entry fewer than mergedFilters.
     */
    private int[] framebuffers;
    private int[] textures;
    private final FloatBuffer cubeBuffer;
    private final FloatBuffer textureBuffer;
    private final FloatBuffer flippedTextureBuffer;

    public GroupFilter() {
        // The cast selects the List constructor.
        this((List)null);
    }

    public GroupFilter(List<Filter> filters) {
        // The caller's list is kept, not copied, so later changes to it are seen, but
        // mergedFilters follows them only after updateMergedFilters.
        this.filters = filters;
        if(filters == null) {
            this.filters = new ArrayList();
        } else {
            this.updateMergedFilters();
        }

        // Full-screen geometry and texture coordinates for every stage after the first, held in
        // direct native-order buffers with the position reset to 0 for reading.
        this.cubeBuffer = ByteBuffer.allocateDirect(Cube.VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.cubeBuffer.put(Cube.VERTICES).position(0);
        this.textureBuffer = ByteBuffer.allocateDirect(TextureCoords.NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.textureBuffer.put(TextureCoords.NO_ROTATION).position(0);
        // Alternative coordinates from getRotation, used only by the last stage when the stage
        // count is even.
        float[] flipTexture = TextureCoords.getRotation(Rotation.NORMAL, false, true);
        this.flippedTextureBuffer = ByteBuffer.allocateDirect(flipTexture.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.flippedTextureBuffer.put(flipTexture).position(0);
    }

    private void destroyFramebuffers() {
        // Nulling the arrays makes onDraw's null check skip drawing until they are rebuilt.
        if(this.textures != null) {
            GLES20.glDeleteTextures(this.textures.length, this.textures, 0);
            this.textures = null;
        }

        if(this.framebuffers != null) {
            GLES20.glDeleteFramebuffers(this.framebuffers.length, this.framebuffers, 0);
            this.framebuffers = null;
        }

    }

    @Override
    public void destroy() {
        this.destroyFramebuffers();
        // Releases each top-level filter, not the flattened list.
        Iterator<Filter> iterator = this.filters.iterator();

        while(iterator.hasNext()) {
            Filter filter = iterator.next();
            filter.release();
        }

        super.destroy();
    }

    @Override
    @SuppressLint({"WrongCall"})
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if(isInitialized() && this.framebuffers != null && this.textures != null && this.mergedFilters != null) {

            GLES20.glViewport(0, 0, this.outputWidth, this.outputHeight);
            int size = this.mergedFilters.size();

            for(int i = 0; i < size; ++i) {
                Filter filter = this.mergedFilters.get(i);
                // Every stage but the last renders into its own framebuffer; the last renders into
                // targetFramebuffer when one is set, otherwise into whatever framebuffer is
                // already bound.
                boolean isNotLast = i < size - 1;
                if(isNotLast) {
                    GLES20.glBindFramebuffer(36160, this.framebuffers[i]);
                    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                    GLES20.glClear(16640);
                } else if(this.targetFramebuffer != -1) {
                    GLES20.glBindFramebuffer(36160, this.targetFramebuffer);
                    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                    GLES20.glClear(16640);
                }

                // The first stage reads the caller's texture with the caller's buffers; with one
                // stage this branch wins, and that stage also acts as the last.
                if(i == 0) {
                    filter.onDraw(textureId, cubeBuffer, textureBuffer);
                } else if(i == size - 1) {
                    // With 2 stages the last stage gets the flipped coordinates and with 3 the
                    // normal ones, so the choice alternates with the stage count.
                    filter.onDraw(textureId, this.cubeBuffer, size % 2 == 0?this.flippedTextureBuffer:this.textureBuffer);
                } else {
                    filter.onDraw(textureId, this.cubeBuffer, this.textureBuffer);
                }

                if(isNotLast) {
                    GLES20.glBindFramebuffer(36160, 0);
                    // The next stage reads the texture this one just wrote, so with three stages
                    // stage 1 reads textures[0] and stage 2 reads textures[1].
                    textureId = this.textures[i];
                } else if(this.targetFramebuffer != -1) {
                    GLES20.glBindFramebuffer(36160, 0);
                }
            }

        }
    }

    @Override
    public void onInit() {
        super.onInit();

        Filter filter;
        // The update clause calls init on each filter after it is fetched, so every top-level
        // filter is initialized once per onInit.
        for(Iterator<Filter> iterator = this.filters.iterator(); iterator.hasNext(); filter.init()) {
            filter = iterator.next();
        }

    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Old framebuffers and textures are deleted before new ones of the new size are made.
        if(this.framebuffers != null) {
            this.destroyFramebuffers();
        }

        int size = this.filters.size();

        for(int i = 0; i < size; ++i) {
            this.filters.get(i).onOutputSizeChanged(width, height);
        }

        if(this.mergedFilters != null && this.mergedFilters.size() > 0) {
            // One target for every stage except the last: three merged filters give two
            // framebuffers and two textures.
            size = this.mergedFilters.size() - 1;
            this.framebuffers = new int[size];
            this.textures = new int[size];

            for(int i = 0; i < size; ++i) {
                GLES20.glGenFramebuffers(1, this.framebuffers, i);
                GLES20.glGenTextures(1, this.textures, i);
                GLES20.glBindTexture(3553, this.textures[i]);
                // Allocates storage at the new size with no initial pixels, then attaches the
                // texture to framebuffers[i]; both bindings are reset to 0 afterwards.
                GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, (Buffer)null);
                GLES20.glTexParameterf(3553, 10240, 9729.0F);
                GLES20.glTexParameterf(3553, 10241, 9729.0F);
                GLES20.glTexParameterf(3553, 10242, 33071.0F);
                GLES20.glTexParameterf(3553, 10243, 33071.0F);
                GLES20.glBindFramebuffer(36160, this.framebuffers[i]);
                GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.textures[i], 0);
                GLES20.glBindTexture(3553, 0);
                GLES20.glBindFramebuffer(36160, 0);
            }
        }

    }

    public void addFilter(Filter aFilter) {
        // Null is ignored rather than stored.
        if(aFilter == null) {
            return;
        }

        this.filters.add(aFilter);
        this.updateMergedFilters();
    }


    public List<Filter> getFilters() {
        return this.filters;
    }

    public List<Filter> getMergedFilters() {
        return this.mergedFilters;
    }

    /**
     * Rebuilds the flat list, reusing the existing list object so that references obtained from
     * getMergedFilters stay current.
     */
    public void updateMergedFilters() {
        if(this.filters == null) {
            return;
        }

        if(this.mergedFilters == null) {
            this.mergedFilters = new ArrayList();
        } else {
            this.mergedFilters.clear();
        }

        Iterator<Filter> iterator = this.filters.iterator();

        // Nested groups are flattened into their own merged filters
        while(iterator.hasNext()) {
            Filter filter = iterator.next();
            if(filter instanceof GroupFilter) {
                GroupFilter groupFilter = (GroupFilter)filter;
                groupFilter.updateMergedFilters();
                List<Filter> groupMergedFilters = groupFilter.getMergedFilters();
                // A nested group with an empty or unset list adds no stages.
                if(groupMergedFilters != null && !groupMergedFilters.isEmpty()) {
                    this.mergedFilters.addAll(groupMergedFilters);
                }
            } else {
                this.mergedFilters.add(filter);
            }
        }
    }

}
