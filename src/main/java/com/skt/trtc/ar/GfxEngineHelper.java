/*
 * Builds a scene of image sprites and text quads for AR effects and renders it over camera frames,
 * placing items from face landmarks, view size and screen rotation. setArContents or
 * setArDecoration first clears all earlier state, turns parsed layers into RenderItem entries in
 * draw order, then creates a GfxEngine and calls onSurfaceCreated on it; this class's
 * onSurfaceCreated loads each item's textures into a mesh under the item's transform. Each
 * drawFrame call rebuilds every transform and renders, once per face or once when no face data is
 * passed. Load results and face and mouth states are reported back through the ArContentsImpl held
 * in arContents.
 */
package com.skt.trtc.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.skt.trtc.ArContentsImpl;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.render.GlBitmapDrawer;
import com.skt.trtc.gfx.AnimatedTexture;
import com.skt.trtc.gfx.GfxContext;
import com.skt.trtc.gfx.GfxEngine;
import com.skt.trtc.gfx.SegmentationShader;
import com.skt.trtc.render.gfx.StaticTexture;
import com.skt.trtc.gfx.SurfaceCreatedListener;
import com.skt.trtc.gfx.Texture;
import com.skt.trtc.gfx.math.MeshFactory;
import com.skt.trtc.gfx.scene.Mesh;
import com.skt.trtc.gfx.scene.TransformNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.webrtc.GlUtil;
import org.webrtc.ScreenOrientationListener;


/**
 * <p>Class Name         : ar.GfxEngineHelper</p>
 * */
public class GfxEngineHelper implements SurfaceCreatedListener
{
    private final static String TAG = "ar.GfxEngineHelper";

    /**
     * View size in pixels used for projection and layout. It is zero until the first drawFrame and
     * is zeroed again by clearGfxEngine, so the first frame after any setup always recomputes the
     * projection.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Rotation last passed to drawFrame; the ScreenOrientationListener helpers use it to rotate
     * items and convert positions.
     */
    private int orientation = 0;
    /**
     * Scene root given to the renderer. Items with no triggers are attached once at load time;
     * triggered items are attached and detached per frame by handleMouth.
     */
    private TransformNode rootGroup;
    /**
     * Draw order: non-overlay backgrounds first in config order, then face stickers and texts in
     * config order, then at most one overlay background last.
     */
    private ArrayList<RenderItem> renderItems = new ArrayList<>();
    private GfxEngine renderer;

    private ArContentsImpl arContents;
    /**
     * Set from the contents' decorations and forced true by any face-sticker layer; chooses
     * NOT_DETECTED over NO_NEED when face state is reported.
     */
    private boolean detectionNeeded = false;
    private boolean textureReady = false;
    /**
     * Copied from the segment's hasContour flag; when the layer list is empty, FINISHED is
     * reported only if this is set.
     */
    private boolean finishWhenEmpty = false;
    private Context context;
    /**
     * Created only by loadFaceTextures; drawFaceLandmarks does nothing while this is null.
     */
    private GlBitmapDrawer textureLoader;
    /**
     * Holds the SegmentationShader of a masked background so setFrame can hand it each camera
     * texture id.
     */
    private SegmentationShader faceSprite;
    /**
     * Cleared by cancelLoading; loadTextureFolder checks it before each file. Nothing shown sets
     * it back to true.
     */
    private boolean loading = true;

    GfxEngineHelper(Context context) {
        // The application context is kept instead of the given one, so the helper never holds a
        // reference to an Activity or other short-lived context.
        this.context = context.getApplicationContext();
    }

    enum ItemType {TYPE_FACE_STICKER, TYPE_DECORATION_TEXT, TYPE_BACKGROUND};
    enum Anchor {TOP, BOTTOM, CENTER, DECORATION};

    /**
     * Per-layer render state filled from config. Some fields receive differently named config
     * values: background gets the loop flag, animated gets fillAfter, frameCount gets the
     * duration, and timestamp gets the contour line point size.
     */
    private class RenderItem {
        ItemType type;
        boolean background = true;
        String texturePath;
        boolean animated = false;
        int frameCount;
        boolean overlayAbove = false;
        boolean hasMask = false;
        boolean centerAligned = false;
        boolean fullscreen = false;
        float scale;
        int faceIndex;
        float x = 0;
        float y = 0;
        float width = 0;
        float height = 0;
        String text;
        int fontSize;
        String textColor;
        Anchor anchor;
        boolean drawn;
        TransformNode transform = new TransformNode();

        ArrayList<SceneParser.EventType> triggers;
        ArrayList<SceneParser.SoundItem> events;
        /**
         * A null or empty trigger list means the item is always visible and is attached to
         * rootGroup when loaded.
         */
        boolean hasNoTriggers() {
            return triggers == null ||triggers.size() <= 0;
        }

        void setFaceIndex(int faceIndex) {
            this.faceIndex = faceIndex;
        }

        long timestamp;
        String colorHex;
    }

    /**
     * Returns the directory's entries sorted by pathname, which fixes animation frame order; the
     * sort is by string, so "10.png" comes before "2.png". Returns null for a non-directory or an
     * empty directory, but in debug mode a non-directory throws AssertionError instead.
     */
    private File[] listTextureFiles(String path) {
        File dir = new File(path);
        if(!dir.isDirectory()) {
            if(EngineFactory.debugMode) {
                throw new AssertionError(path + " is not a directory");
            }
            TrtcLog.error(TAG, path + " is not a directory");
            return null;
        }

        File[] textureFiles = dir.listFiles();
        if(textureFiles == null || textureFiles.length <= 0) {
            TrtcLog.error(TAG, "Files is null or empty");
            return null;
        }

        Arrays.sort(textureFiles);

        return textureFiles;
    }

    /**
     * Turns a color string accepted by Color.parseColor into RGBA floats in 0..1; "#FF8000" gives
     * about {1.0, 0.502, 0.0, 1.0}. An unparseable string makes parseColor throw
     * IllegalArgumentException.
     */
    private float[] colorToFloatArray(String colorText) {
        int nColor = Color.parseColor(colorText);
        float r = Color.red(nColor) / 255.0f;
        float g = Color.green(nColor) / 255.0f;
        float b = Color.blue(nColor) / 255.0f;
        float a = Color.alpha(nColor) / 255.0f;
        return new float[] {r, g, b, a};
    }

    /**
     * The view counts as mirrored only when contents are set and are both enabled and in send-recv
     * mode.
     */
    private boolean isMirrored() {
        if(arContents == null)
            return false;
        return arContents.isEnabled() && arContents.isSendRecv();
    }

    /**
     * Rotations compose in call order after placeFace's translate: screen rotation about Z; for
     * overlayAbove items, the pitch angle about X and the roll angle (held in the variable named
     * yaw) about Y; then the yaw angle about Z, negated normally, or unnegated after a 180 degree
     * turn about Y when the view is mirrored.
     */
    private void applyOrientation(RenderItem gfxObject, FaceTrack faceData) {
        gfxObject.transform.rotate(ScreenOrientationListener.convertToRotation4Object(orientation), 0.0f, 0.0f, 1.0f);

        float angle;
        angle = faceData.getYawAngle();
        if(gfxObject.overlayAbove) {
            float yaw = faceData.getRollAngle();
            float pitch = faceData.getPitchAngle();
            gfxObject.transform.rotate(pitch, 1f, 0f, 0f);
            gfxObject.transform.rotate(yaw, 0f, 1f, 0f);
        }

        if(isMirrored()) {
            gfxObject.transform.rotate(180f, 0f, 1f,  0f);
            gfxObject.transform.rotate(angle, 0f, 0f,  1f);
        } else {
            gfxObject.transform.rotate(-angle, 0f, 0f,  1f);
        }
    }

    private void drawBackground(RenderItem gfxObject, FaceTrack faceData){
        // With null face data the trigger check is skipped, so backgrounds always draw on frames
        // without faces; with a face they draw only when isVisible allows.
        if(faceData != null && isVisible(gfxObject, faceData) == false) { //if event is not triggered
            return;
        }

        layoutBackground(gfxObject);

        // Fullscreen items in portrait with centerAligned, or in landscape without it, are scaled
        // to zero so nothing shows. Otherwise the quad is scaled by half the view height, or by
        // half the view width for centered landscape; a 1920-high view gives 960.
        if(gfxObject.fullscreen == true) {
            if(ScreenOrientationListener.isPortrait(ScreenOrientationListener.getCurrentOrientation())) {
                if(gfxObject.centerAligned == true) {
                    gfxObject.transform.scale(0, 0, 0);
                } else {
                    gfxObject.transform.scale(viewHeight * 0.5f, viewHeight * 0.5f, 100);
                }
            } else {
                if(gfxObject.centerAligned == true) {
                    gfxObject.transform.scale(viewWidth * 0.5f, viewWidth * 0.5f, 100);
                } else {
                    gfxObject.transform.scale(0, 0, 0);
                }
            }
        } else {
            gfxObject.transform.scale(viewHeight * 0.5f, viewHeight * 0.5f, 100);
        }

        gfxObject.transform.rotate(ScreenOrientationListener.convertToRotation4Object(orientation), 0.0f, 0.0f, 1.0f);
    }

    private void drawFaceSticker(RenderItem gfxObject, FaceTrack faceData) {

        // Stickers need a face, so frames without face data leave them unplaced.
        if(faceData == null)
            return;

        if(isVisible(gfxObject, faceData) == false) { //if event is not triggered
            return;
        }

        placeFace(gfxObject, faceData);
        applyOrientation(gfxObject, faceData);
        // Final size follows the tracked face; face size 200 times item scale 0.5 gives 100 on
        // every axis.
        float scale = faceData.getFaceSize() * gfxObject.scale;
        gfxObject.transform.scale(scale, scale, scale);
    }

    private void drawItems(FaceTrack faceData) {
        for(RenderItem e : renderItems) {
            // Each draw step composes translate, scale and rotate onto the transform, so it must
            // be reset first or the changes would pile up frame after frame and face after face.
            e.transform.reset();
            switch (e.type) {
                case TYPE_FACE_STICKER:
                    drawFaceSticker(e, faceData);
                    break;

                case TYPE_DECORATION_TEXT:
                    drawText(e);
                    break;

                case TYPE_BACKGROUND:
                    drawBackground(e, faceData);
                    break;
            }
        }
    }

    private void drawText(RenderItem e) {
        // Text boxes are authored in a 720 by 1280 space and stretched to the view. The translate
        // targets the box center and flips y to a bottom-up origin. With a 1080x1920 view, x 100,
        // y 50, width 200, height 100: half sizes are 150 and 75, x becomes 300 and y becomes
        // 1770.
        float textWidth = e.width * viewWidth / 720.0f * 0.5f;
        float textHeight = e.height * viewHeight / 1280.0f * 0.5f;
        float x = e.x * viewWidth / 720.0f + textWidth;
        float y = viewHeight - e.y * viewHeight / 1280.0f - textHeight;
        e.transform.translate(x, y, 0);
        e.transform.scale(textWidth, textHeight, 100);
        e.transform.rotate(ScreenOrientationListener.convertToRotation4Object(orientation), 0.0f, 0.0f, 1.0f);
    }

    private void layoutBackground(RenderItem gfxObject) {
        float x, y;
        // DECORATION items sit at the view center with no orientation conversion.
        if(gfxObject.anchor == Anchor.DECORATION) {
            x = viewWidth * 0.5f;
            y = viewHeight - viewHeight * 0.5f;
        } else {
            // In portrait the axes are swapped before conversion: x uses the view height and TOP
            // or BOTTOM offsets use the view width. With a 1920-high view and an item 1000 wide
            // and 500 high, TOP gives y = 500 * 0.5 * 1920 / 1000 = 480.
            if(ScreenOrientationListener.isPortrait(ScreenOrientationListener.getCurrentOrientation())) {
                x = viewHeight * 0.5f;
                switch (gfxObject.anchor) {
                    case TOP:
                        y = gfxObject.height * 0.5f * viewHeight / gfxObject.width;
                        break;
                    case BOTTOM:
                        y = viewWidth - gfxObject.height * 0.5f * viewHeight / gfxObject.width;
                        break;
                    default:
                        y = viewWidth * 0.5f;
                        break;
                }
            } else {
                x = viewWidth * 0.5f;
                switch (gfxObject.anchor) {
                    case TOP:
                        y = gfxObject.width * 0.5f * viewWidth / gfxObject.height;
                        break;
                    case BOTTOM:
                        y = viewHeight - gfxObject.width * 0.5f * viewWidth / gfxObject.height;
                        break;
                    default:
                        y = viewHeight * 0.5f;
                        break;
                }
            }

            // Converts the layout point into the rotated view space for the current orientation.
            float[] newXY = ScreenOrientationListener.getXY_TranslationDistance(x, y, viewWidth, viewHeight, orientation);
            x = newXY[0]; y = newXY[1];
        }

        gfxObject.transform.translate(x, y, 0);
    }

    private void placeFace(RenderItem gfxObject, FaceTrack faceData) {
        // Anchors the item at the landmark chosen by faceIndex, converted for the current
        // orientation.
        float[] point = faceData.getLandmarkCoords(gfxObject.faceIndex);

        float[] newXY = ScreenOrientationListener.getXY_TranslationDistance(point[0], point[1], viewWidth, viewHeight, orientation);
        float x = newXY[0];
        float y = newXY[1];

        gfxObject.transform.translate(x, y, 0);
    }

    private void clearGfxEngine() {
        // Resets state so each setup starts empty. Nulling arContents silences notifyResult and
        // face events; nulling renderer makes drawFrame a no-op and isNotInitialized true.
        // detectionNeeded, finishWhenEmpty and loading are left as they are.
        TrtcLog.info(TAG, "clearGfxEngine " + this);

        textureReady = false;
        arContents = null;

        renderer = null;

        if(rootGroup != null) {
            rootGroup.update();
            rootGroup = null;
        }

        if(textureLoader != null) {
            textureLoader.release();
            textureLoader = null;
        }

        viewWidth = 0;
        viewHeight = 0;

        faceSprite = null;

        for(RenderItem e : renderItems) {
            e.transform.update();
        }
        renderItems.clear();
    }

    /**
     * Matching ignores case and any unknown text, including "CENTER", maps to CENTER; s must be
     * non-null or equalsIgnoreCase throws.
     */
    private Anchor parseAnchor(String s) {
        if(s.equalsIgnoreCase("TOP")) {
            return Anchor.TOP;
        } else if (s.equalsIgnoreCase("BOTTOM")) {
            return Anchor.BOTTOM;
        } else {
            return Anchor.CENTER;
        }
    }

    private void notifyResult(ArEngine.TaskStatus status, int obId) {
        // Results are dropped while arContents is null, as after clearGfxEngine or in
        // setArDecoration before it assigns arContents.
        if(arContents!=null) {
            arContents.setLoadState(status, obId);
        }
    }

    private ArEngine.TaskStatus loadFaceTextures(SceneParser.Layer.Segment.ContourImage contourImage) {
        // Loads the contour image folder into a new GlBitmapDrawer at the configured scale; a
        // missing folder or failed load returns FAILED.
        File[] textures = listTextureFiles(contourImage.folder);
        if(textures == null || textures.length <= 0) {
            TrtcLog.error(TAG, "textureFiles is null or empty");
            return ArEngine.TaskStatus.FAILED;
        }

        textureLoader = new GlBitmapDrawer();

        if(textureLoader.loadTextures(textures, contourImage.scale) == false) {
            return ArEngine.TaskStatus.FAILED;
        }

        return ArEngine.TaskStatus.FINISHED;
    }

    private void addDecorationTexts(SceneParser.DecorationView decorationView, ArContentsImpl arContentsImpl) {
        // The i-th text item is paired with the i-th sentence from the contents. Its width and
        // height later size the text bitmap in pixels and, in drawText, the box in 720 by 1280
        // space.
        for(int i = 0; i < decorationView.texts.size(); i++) {
            SceneParser.TextItem textItem = decorationView.texts.get(i);
            RenderItem gfxObject = new RenderItem();
            gfxObject.type = ItemType.TYPE_DECORATION_TEXT;
            gfxObject.text = arContentsImpl.getSentence(i);
            gfxObject.x = textItem.x;
            gfxObject.y = textItem.y;
            gfxObject.width = textItem.width;
            gfxObject.height = textItem.height;
            gfxObject.fontSize =textItem.size;
            gfxObject.textColor = textItem.color;

            renderItems.add(gfxObject);
        }
    }

    /*
     * Parse GFX config from contents selected
     */
    void setArContents(ArContentsImpl arContentsImpl, int subContentsIndex) {

        TrtcLog.verbose(TAG, "setArContents " + arContentsImpl + ", " + this);

        // Clearing comes first, so a null or rejected call still leaves no earlier items, renderer
        // or contents behind.
        clearGfxEngine();

        if(arContentsImpl == null) {
            return;
        }

        TrtcLog.info(TAG, "setArContents subContentsIndex: " + subContentsIndex);

        ArrayList<SceneParser.Layer> contentsList = arContentsImpl.selectContentsList();
        // An empty list or out-of-range index reports NO_NEED and returns before arContents is
        // assigned, so later load results are not reported.
        if(contentsList == null || contentsList.size() == 0) {
            arContentsImpl.fireFaceDetectionState(ArEngine.FaceState.NO_NEED);
            return;
        }
        if((subContentsIndex < 0) || (subContentsIndex >= contentsList.size())) {
            TrtcLog.error(TAG, "contents index array size error " + subContentsIndex);
            arContentsImpl.fireFaceDetectionState(ArEngine.FaceState.NO_NEED);
            return;
        }

        this.arContents = arContentsImpl;
        this.detectionNeeded = arContentsImpl.hasDecorations();

        SceneParser.Layer contents = contentsList.get(subContentsIndex);

        // A null layer still reports face state from the decorations flag alone, since no sticker
        // layers were seen.
        if(contents == null) {
            arContentsImpl.fireFaceDetectionState(detectionNeeded
                    ? ArEngine.FaceState.NOT_DETECTED : ArEngine.FaceState.NO_NEED);
            return;
        }

        SceneParser.Layer.Segment contourSprite = contents.getSegment();

        // The contour image loads right here, before any renderer exists; a failure is reported
        // with the sub-contents index and setup stops with no render items.
        if(contourSprite != null) {
            this.finishWhenEmpty = contourSprite.hasContour;

            SceneParser.Layer.Segment.ContourImage contourImage = contourSprite.contourImage;
            if(contourImage != null) {
                this.textureReady = true;
                ArEngine.TaskStatus ret = loadFaceTextures(contourImage);
                if(ret != ArEngine.TaskStatus.FINISHED) {
                    notifyResult(ret, subContentsIndex);
                    return;
                }
            }
        }

        ArrayList<SceneParser.Layer.LayerFile> gfxObjects = contents.layers;
        // With no layers only face state is reported, plus FINISHED when the segment asked for it,
        // and no renderer is made.
        if(gfxObjects == null || gfxObjects.size() == 0) {
            arContentsImpl.fireFaceDetectionState(detectionNeeded
                    ? ArEngine.FaceState.NOT_DETECTED : ArEngine.FaceState.NO_NEED);

            if(finishWhenEmpty == true) {
                notifyResult(ArEngine.TaskStatus.FINISHED, subContentsIndex);
            }

            return;
        }

        RenderItem arObjectOverLayer = null;
        int backgroundCount = 0;
        // Layers with gravity become backgrounds; all others become face stickers and make face
        // detection needed.
        for(SceneParser.Layer.LayerFile entry : contents.layers) {
            RenderItem gfxObject = new RenderItem();
            if(entry.hasGravity == true) {
                gfxObject.type = ItemType.TYPE_BACKGROUND;
                gfxObject.anchor = parseAnchor(entry.gravity);
                gfxObject.hasMask = entry.segment;
                gfxObject.centerAligned= entry.landscape;
                gfxObject.fullscreen = contents.landscape;

                // Masked backgrounds take line settings from the segment's contour line; the point
                // size goes into timestamp and later reaches setLineSize.
                if(gfxObject.hasMask == true) {
                    this.textureReady = true;
                    if(contourSprite != null) {
                        SceneParser.Layer.Segment.ContourLine contourLine = contourSprite.contourLine; // linecolor, timestamp is in ContourLine
                        if(contourLine != null) {
                            gfxObject.timestamp = contourLine.pointSize;
                            gfxObject.colorHex = contourLine.color;
                        }
                    }
                }
            } else { //Face
                this.detectionNeeded = true;
                gfxObject.type = ItemType.TYPE_FACE_STICKER;
                // Config scale is halved; a config scale of 2.0 gives 1.0.
                gfxObject.scale = (float) (0.5f * entry.scale);
                gfxObject.overlayAbove = entry.drawOverlay;
                gfxObject.setFaceIndex(entry.landmark);
            }
            gfxObject.texturePath = entry.folder;
            TrtcLog.verbose(TAG, "gfxObject.texturePath: " + gfxObject.texturePath);
            gfxObject.background = entry.loop;
            gfxObject.frameCount = entry.duration;
            gfxObject.animated = entry.fillAfter;
            gfxObject.triggers = entry.events;
            gfxObject.events = entry.sounds;

            // Backgrounds are inserted at backgroundCount, keeping config order ahead of all
            // stickers. Layers [sticker A, bg B, sticker C, bg D] end up as [B, D, A, C]. Only one
            // overlay background is kept: a later one replaces an earlier one, which is then not
            // rendered, and a warning is logged.
            if(entry.hasGravity == true) {//Background image
                if(entry.drawOverlay == true) { //OVERLAY for LINE
                    if(arObjectOverLayer != null) {
                        TrtcLog.warning(TAG, "setArContents() bgObjectOverLayer is not null");
                    }
                    arObjectOverLayer = gfxObject;
                } else {
                    renderItems.add(backgroundCount++, gfxObject);
                }
            } else {
                renderItems.add(gfxObject);
            }
        }

        if(arObjectOverLayer != null) {
            renderItems.add(arObjectOverLayer);
        }

        if(renderItems.size() == 0) {
            arContentsImpl.fireFaceDetectionState(detectionNeeded
                    ? ArEngine.FaceState.NOT_DETECTED : ArEngine.FaceState.NO_NEED);
            return;
        }

        arContentsImpl.fireFaceDetectionState(detectionNeeded
                ? ArEngine.FaceState.NOT_DETECTED : ArEngine.FaceState.NO_NEED);
        // renderer must be assigned before onSurfaceCreated runs, because this class's
        // onSurfaceCreated calls renderer.setScene and renderer.getResources while loading
        // textures.
        renderer = new GfxEngine(context, true, false);
        renderer.setSurfaceListener(this);
        renderer.onSurfaceCreated(subContentsIndex);
    }

    /* Parse GFX config from contents selected */
    void setArDecoration(ArContentsImpl arContentsImpl, int subContentsIndex) {

        TrtcLog.verbose(TAG, "setArDecoration " + arContentsImpl + ", " + this);

        clearGfxEngine();

        if(arContentsImpl == null) {
            return;
        }

        ArrayList<SceneParser.DecorationView> layers = arContentsImpl.getLayers();

        TrtcLog.info(TAG, "setArDecoration subContentsIndex: " + subContentsIndex);

        if((subContentsIndex < 0) || (subContentsIndex >= layers.size())) {
            TrtcLog.error(TAG, "contents index array size error " + subContentsIndex);
            return;
        }

        // Decoration setup makes one full-center background plus any text items. It fires no face
        // state and leaves detectionNeeded unchanged.
        SceneParser.DecorationView decorationView = layers.get(subContentsIndex);
        RenderItem gfxObject = new RenderItem();
        gfxObject.type = ItemType.TYPE_BACKGROUND;
        gfxObject.texturePath = decorationView.folder;
        gfxObject.background = decorationView.loop;
        // A zero frameCount makes loadTextureFolder set a frame duration of zero.
        gfxObject.frameCount = 0;
        gfxObject.animated = decorationView.fillAfter;
        gfxObject.anchor = Anchor.DECORATION;
        gfxObject.events = decorationView.sounds;

        renderItems.add(gfxObject);

        //add text to gfx
        ArrayList<SceneParser.TextItem> textItems = decorationView.texts;
        if(textItems != null && textItems.size() > 0) {
            addDecorationTexts(decorationView, arContentsImpl);
        }

        // Assigned only after the items are built, so notifyResult from texture loading can reach
        // the contents.
        arContents = arContentsImpl;

        renderer = new GfxEngine(context, true, false);
        renderer.setSurfaceListener(this);
        renderer.onSurfaceCreated(subContentsIndex);
    }

    boolean isDetectionNeeded() {
        return detectionNeeded;
    }

    boolean isNotInitialized() {
        return renderer == null;
    }
    /**
     * True when a contour image or a masked background was configured in setArContents.
     */
    boolean isTextureReady() {
        return textureReady;
    }

    /**
     * Loads every item's mesh in renderItems order under a fresh root. A null mesh or unknown type
     * returns at once: later items stay unloaded and FINISHED is not sent, though the loader has
     * already reported its own failure. Triggered items stay detached until handleMouth adds them.
     */
    @Override
    public void onSurfaceCreated(GfxContext glContext, int subContentsIndex) {
        TrtcLog.verbose(TAG, "onLoadScene glContext" + glContext + " subContentsIndex: " + subContentsIndex);

        rootGroup = new TransformNode();

        renderer.setScene(rootGroup);
        for(RenderItem gfxObject : renderItems) {
            if(gfxObject == null)
                continue;
            Mesh gfxElement;
            switch (gfxObject.type) {
                case TYPE_BACKGROUND:
                case TYPE_FACE_STICKER:
                    gfxElement = loadSpriteItem(glContext, gfxObject, subContentsIndex);
                    break;

                case TYPE_DECORATION_TEXT:
                    gfxElement = loadTextItem(glContext, gfxObject, subContentsIndex);
                    break;

                default:
                    TrtcLog.error(TAG, "Unexpected state" + gfxObject.type);
                    return;
            }

            if(gfxElement == null) {//Caution! Early return
                return;
            }

            gfxObject.transform.addChild(gfxElement);
            if(gfxObject.hasNoTriggers() == true) {
                rootGroup.addChild(gfxObject.transform);
            }

            GlUtil.checkNoGLES2Error("onLoadScene");
        }

        notifyResult(ArEngine.TaskStatus.FINISHED, subContentsIndex);
    }

    private Mesh loadTextItem(GfxContext glContext, RenderItem gfxObject, int subContentsIndex) {
        // Text is drawn to a bitmap and shown on a unit quad, which drawText then sizes and
        // places.
        StaticTexture sprite = new StaticTexture(renderer.getResources());
        ArEngine.TaskStatus loadSprite = drawTextToTexture(sprite, glContext, gfxObject);
        if(loadSprite != ArEngine.TaskStatus.FINISHED) {
            notifyResult(loadSprite, subContentsIndex);
            return null;
        }

        Mesh gfxElement = MeshFactory.createMesh(MeshFactory.createQuad(1, 1, null, false));

        gfxElement.setContent(sprite);

        return gfxElement;
    }

    private Mesh loadSpriteItem(GfxContext glContext, RenderItem gfxObject, int subContentsIndex) {
        Mesh gfxElement;
        AnimatedTexture sprite;

        // A masked item uses a SegmentationShader kept in faceSprite so setFrame can feed it
        // camera textures; its line size and, when a non-empty color string is given, its line
        // color come from the contour line.
        if(gfxObject.hasMask == true) {
            faceSprite = new SegmentationShader(renderer.getResources(),
                    gfxObject.background, gfxObject.animated, gfxObject.events);
            faceSprite.setLineSize(gfxObject.timestamp);
            if(gfxObject.colorHex != null && gfxObject.colorHex.isEmpty() == false) {
                faceSprite.setLineColor(colorToFloatArray(gfxObject.colorHex));
            }
            sprite = faceSprite;
        } else {
            sprite = new AnimatedTexture(renderer.getResources(),
                    gfxObject.background, gfxObject.animated, gfxObject.events);
        }

        // Frames come from the item's folder, and the item's duration is spread over them.
        ArEngine.TaskStatus loadSprite = loadTextureFolder(sprite, glContext, gfxObject.texturePath, gfxObject.frameCount);
        if(loadSprite != ArEngine.TaskStatus.FINISHED) {
            notifyResult(loadSprite, subContentsIndex);
            return null;
        }

        // Quad proportions follow the loaded sprite: DECORATION quads use height over width for
        // the first size, others use width over height for the second.
        if(gfxObject.anchor == Anchor.DECORATION) {
            gfxElement = MeshFactory.createMesh(MeshFactory.createQuad(sprite.getHeight() / sprite.getWidth(), 1, null, true));
        } else {
            gfxElement = MeshFactory.createMesh(MeshFactory.createQuad(1, sprite.getWidth() / sprite.getHeight(), null, false));
        }

        // These values become the item size that layoutBackground reads for TOP and BOTTOM
        // offsets.
        gfxObject.width = sprite.getHeight();    //set default width & height
        gfxObject.height = sprite.getWidth();    //width and height are exchanged

        // When the texture reports a loop, the item's transform is detached from the root; a
        // triggered item can be added back by handleMouth on a later frame.
        sprite.setLoopListener(new AnimatedTexture.LoopListener() {
            @Override
            public void onLoop() {
                rootGroup.removeChild(gfxObject.transform);
            }
        });

        gfxElement.setContent(sprite);

        return gfxElement;
    }

    private ArEngine.TaskStatus drawTextToTexture(StaticTexture gfxElement, GfxContext glContext, RenderItem gfxObject) {
        // Bitmap size is the configured text box in pixels, so both sizes must be positive or
        // createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap((int)gfxObject.width, (int)gfxObject.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0x00000000);
        Canvas canvas = new Canvas(bitmap);

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(gfxObject.fontSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor(gfxObject.textColor));
        // Text wraps to the box width and is centered per line; the translate below centers the
        // block vertically. A box 100 high with 40 pixels of text gives yPos 30.
        StaticLayout textLayout = new StaticLayout(gfxObject.text, textPaint, (int) gfxObject.width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        final int xPos = 0;
        final int yPos = (int)(gfxObject.height * 0.5f - textLayout.getHeight() * 0.5f);

        canvas.save();
        canvas.translate(xPos, yPos);
        textLayout.draw(canvas);      // draw text to the Canvas center
        canvas.restore();

        Matrix matrix = new Matrix();
        // The bitmap is flipped left to right before upload, so the text reads correctly on the
        // rendered quad.
        matrix.preScale(-1, 1);
        bitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        gfxElement.attach(glContext, glContext.getTextures().createTexture(bitmap));

        // Always FINISHED; a bad color string throws from parseColor instead of returning a
        // status.
        return ArEngine.TaskStatus.FINISHED;
    }

    private ArEngine.TaskStatus loadTextureFolder(AnimatedTexture sprite, final GfxContext glContext, String texturePath, int frameDuration) {
        File[] textureFiles = listTextureFiles(texturePath);
        if(textureFiles == null || textureFiles.length <= 0) {
            TrtcLog.error(TAG, "textureFiles is null or empty");
            return ArEngine.TaskStatus.FAILED;
        }

        int textureCount = 0;
        for(File textureFile : textureFiles) {
            // Cancellation is checked before each file, so a long folder load stops at the next
            // file and reports CANCELED.
            if(loading == false) {
                return ArEngine.TaskStatus.CANCELED;
            }

            // Entries named .DS_Store and textures that fail to load are skipped and not counted.
            if(textureFile != null && !textureFile.getName().contains(".DS_Store")) {
                Texture texture = glContext.getTextures().loadTexture(textureFile.getAbsolutePath(), false);
                if(texture != null) {
                    sprite.addFrame(glContext, texture);
                    textureCount++;
                }
            }
        }

        if(textureCount <= 0) {
            TrtcLog.error(TAG, "textureCount is 0");
            return ArEngine.TaskStatus.FAILED;
        }
        // Each frame gets an equal share of the item duration; 1000 over 20 loaded frames gives 50
        // per frame.
        sprite.setFrameDuration(1.0f * frameDuration / textureCount);

        return ArEngine.TaskStatus.FINISHED;
    }

    private void updateProjection() {
        renderer.onSurfaceChanged(viewWidth, viewHeight);

        float right = viewWidth;
        float top = viewHeight;

        //set new layout for view change
        renderer.setOrthoClip(0, right, 0, top, 0, viewWidth * 2);
        renderer.getCamera().setEye(0, 0, viewWidth);
    }

    void setFrame(int textureId) {
        // Only a masked background uses the camera texture; without one the id is ignored.
        if(faceSprite != null) {
            faceSprite.setTextureId(textureId);
        }
    }

    void cancelLoading() {
        TrtcLog.info(TAG, "cancelLoading " + this);

        // Stops any frame loading that checks this flag; state that is already loaded is kept.
        loading = false;
    }

    void drawFaceLandmarks(FaceTrack.Landmarks coordinates, int width, int height, int rotation) {
        // textureLoader exists only after contour textures load in setArContents, so this is
        // otherwise a no-op.
        if(textureLoader == null)
            return;

        textureLoader.beginDraw(width, height);

        // Each landmark is rotated into the frame's orientation before it is drawn.
        for(FaceTrack.Point2 p : coordinates.getPoints()) {
            FaceTrack.Point2 point = p.rotate(width, height, rotation);
            textureLoader.draw(point.x, point.y, width, height);
        }

        textureLoader.endDraw();
    }

    // multiple faces can be detected
    public void drawFrame(ArrayList<FaceTrack> faceData, int width, int height, int rotation) {

        // Nothing renders until a setup has created the renderer.
        if(renderer == null)
            return;

        // The projection is rebuilt only when size or rotation changes; clearGfxEngine zeroes the
        // size, so a new setup always rebuilds it.
        if (viewWidth != width || viewHeight != height || orientation != rotation) {
            viewWidth = width;
            viewHeight = height;
            orientation = rotation;
            updateProjection();
            TrtcLog.info(TAG, "onSize: w: " + viewWidth + ", h: " + viewHeight + ", r: " + orientation);
        }

        for(RenderItem e : renderItems) {
            e.drawn = false;
        }

        // Null face data gives one pass with only backgrounds and texts placed.
        if (faceData == null) {
            drawItems(null);
            GlUtil.checkNoGLES2Error("onDrawFrame");
            renderer.drawFrame();
        } else {
            // The scene is rebuilt and rendered once per valid face, so with two faces the whole
            // scene draws twice. An empty list renders nothing, and faces without landmark points
            // are skipped.
            for(FaceTrack faceTrack : faceData) {
                if(faceTrack != null && faceTrack.getLandmarks() != null && faceTrack.getLandmarks().getPoints() != null) {
                    drawItems(faceTrack);
                    GlUtil.checkNoGLES2Error("onDrawFrame");
                    renderer.drawFrame();
                }
            }
        }
    }

    void notifyDetected() {
        // Ignored while no contents are set, as after release.
        if(arContents != null) {
            arContents.fireFaceDetectionState(ArEngine.FaceState.DETECTED);
        }
    }

    public void release() {
        TrtcLog.info(TAG, "release " + this);

        // Release shares clearGfxEngine with setup, so a released helper can be set up again with
        // setArContents or setArDecoration.
        clearGfxEngine();
    }

    boolean isStopped() {
        return false;
    }

    private boolean isVisible(RenderItem gfxObject, FaceTrack faceData) {
        // Items with no triggers are always visible. Only MOUTH triggers are evaluated; any other
        // trigger leaves bNext true and is ignored, and the first satisfied trigger makes the item
        // visible.
        if(gfxObject.hasNoTriggers() == true) {
            return true;
        }

        for(SceneParser.EventType trigger : gfxObject.triggers) {
            boolean bNext = true;
            switch (trigger) {
                case MOUTH:
                    bNext = !handleMouth(gfxObject, faceData);
                    break;
            }

            if(!bNext) { //if event triggered, renderItem is added
                return true;
            }
        }

        return false;
    }

    private boolean handleMouth(RenderItem gfxObject, FaceTrack faceData) {
        // Attaches or detaches the transform on every call and fires the matching mouth event each
        // frame, not only when the state changes; rootGroup must already exist, so this runs only
        // after onSurfaceCreated.
        if(faceData.isMouthOpen()) {

            rootGroup.addChild(gfxObject.transform);

            if(arContents != null)
                arContents.fireMouthEvent(ArEngine.MouthEvent.MOUTH_OPENED);

            return true;
        } else {
            rootGroup.removeChild(gfxObject.transform);

            if(arContents != null)
                arContents.fireMouthEvent(ArEngine.MouthEvent.MOUTH_CLOSED);

            return false;
        }
    }
}
