/*
 * Loads an AR scene description from a Scene.tcb file in a root directory, parses it as JSON and
 * holds the result for the getters. parse is the entry point. It checks the directory, then
 * readSceneFile adds a trailing separator to rootDir and returns the text. Next it reads the
 * top-level keys, then builds Layer objects for the myitems and peeritems arrays and
 * DecorationView objects for decorationview. Every asset path is rootDir plus a relative name, so
 * rootDir must be normalised before any nested parser runs. Fields and lists are never cleared, so
 * a second parse call appends to the same lists, and values set before a JSONException stay set.
 */
package com.skt.trtc.ar;

import com.skt.trtc.TrtcLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested classes are inner rather than static, so Layer, Segment and their parsers read the
 * rootDir of the SceneParser instance that created them.
 */
public class SceneParser {

    /**
     * Set by parse and given a trailing separator by readSceneFile, then used as a plain string
     * prefix: "/data/ar" becomes "/data/ar/", and folder "hat" resolves to "/data/ar/hat".
     */
    private String rootDir;
    private String mode;
    private String screenFrame;
    private ArrayList<Layer> myItems = new ArrayList<>();
    private ArrayList<Layer> peerItems = new ArrayList<>();
    private ArrayList<DecorationView> decorationViews = new ArrayList<>();
    /**
     * Stays NONE unless the scene's renderingorder value matches one of the two supported names.
     */
    private RenderingOrder renderingOrder = RenderingOrder.NONE;
    /**
     * Zero means the scene gave no maxresolution key.
     */
    private int maxResolution = 0;
    private boolean hasWord = false;
    /**
     * Stays null unless the bgm object names a non-empty file; the loop and volume defaults below
     * hold in that case.
     */
    private String bgmPath;
    private boolean bgmLoop = true;
    private boolean useFaceDetect = false;
    private double bgmVolume = 0.5;

    /**
     * Walks the directory tree depth-first and logs every file and subdirectory at error level
     * with its canonical path. Only the read-failure path of readSceneFile calls it, to show what
     * the root directory actually contains.
     */
    private void logDirectory(String dirPath) {
        try {
            File dir = new File(dirPath);
            File[] fileList = dir.listFiles();

            for (File f : fileList) {
                if (f.isDirectory()) {
                    TrtcLog.error("ar.SceneParser", "directory: " + f.getCanonicalPath());
                    // Recurses with the child's path, so nested folders are listed beneath their
                    // parent entry.
                    logDirectory(f.getPath());
                } else {
                    TrtcLog.error("ar.SceneParser", "file: " + f.getCanonicalPath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole scene file as one string with line terminators removed, which JSON allows
     * between tokens. On an IOException it logs the error and the directory listing and returns an
     * empty string, so the JSONObject constructor in parse then throws and parse returns false.
     */
    private String readSceneFile() {
        // Rewrites the rootDir field itself, not just a local copy, so every later path
        // concatenation in this class relies on this step running first.
        if (rootDir.substring(rootDir.length()-1).equals(File.separator) == false) {
            rootDir = rootDir + File.separator;
        }

        StringBuilder sb = new StringBuilder();
        BufferedReader reader;
        InputStream is = null;

        try {
            File file = new File(rootDir + "Scene.tcb");
            is = new FileInputStream(file);
            // The InputStreamReader is built without a charset, so the platform default encoding
            // decodes the file.
            reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }

            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            TrtcLog.error("ar.SceneParser", e.toString());
            logDirectory(rootDir);
            return "";
        } finally {
            // Only the underlying stream is closed; the reader wraps it and holds no other
            // resource.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    TrtcLog.error("ar.SceneParser", e.toString());
                }
            }
        }
    }

    /**
     * Reads the required "sounds" array of the given object into the given list; a missing array
     * throws. Entries without "file" are skipped. For the others, "index" and "volume" are
     * required and a missing one throws, which aborts the whole parse.
     */
    private void parseSounds(JSONObject object, ArrayList<SoundItem> soundItemArrayList) throws JSONException {
        final JSONArray soundsJsonArray = object.getJSONArray("sounds");

        for(int i=0; i < soundsJsonArray.length(); i++) {
            SoundItem soundItem = new SoundItem();
            final JSONObject soundObject = soundsJsonArray.getJSONObject(i);
            if (soundObject != null) {

                if (soundObject.has("file")) {
                    // Sound files live in a fixed sounds subfolder, so file "pop.mp3" becomes
                    // rootDir + "sounds" + separator + "pop.mp3".
                    soundItem.path = rootDir + "sounds" + File.separator + soundObject.getString("file");
                }
                else {
                    continue;
                }

                soundItem.index = soundObject.getInt("index");
                soundItem.volume = soundObject.getDouble("volume");
                soundItemArrayList.add(soundItem);
            }
        }
    }

    /**
     * Every text entry must carry x, y, width, height, size and color, or a JSONException ends the
     * parse; color is kept as the raw string.
     */
    private void parseTextItems(JSONObject object, ArrayList<TextItem> textItems) throws JSONException {
        final JSONArray textJsonArray = object.getJSONArray("text");

        for(int i = 0; i < textJsonArray.length(); i++) {
            final JSONObject textObject = textJsonArray.getJSONObject(i);
            if (textObject != null) {
                TextItem textItem = new TextItem();
                textItem.x = textObject.getInt("x");
                textItem.y = textObject.getInt("y");
                textItem.width = textObject.getInt("width");
                textItem.height = textObject.getInt("height");
                textItem.size = textObject.getInt("size");
                textItem.color = textObject.getString("color");
                textItems.add(textItem);
            }
        }
    }

    /**
     * Builds one DecorationView per non-null array entry and appends it to decorationViews. The
     * folder must exist as a directory or the whole parse fails. Optional keys keep their
     * defaults: duration 0, loop true, fillAfter false, and null sound and text lists.
     */
    private void parseDecorationViews(JSONArray decorationViewsArray) throws JSONException {
        for (int i = 0; i < decorationViewsArray.length(); i++) {
            if (decorationViewsArray.isNull(i)) {
                continue;
            }
            DecorationView decorationView = new DecorationView();
            final JSONObject decorationViewObject = decorationViewsArray.getJSONObject(i);
            decorationView.folder = rootDir + decorationViewObject.getString("folder");
            final File dirFile = new File(decorationView.folder);
            if (dirFile.isDirectory() == false) {
                throw new JSONException("parseDecorationView folder String is NOT a directory " + decorationView.folder);
            }

            // frameCount counts every entry in the folder, files and subfolders alike: a folder
            // holding 12 frame images plus one stray file gives 13. If list returns null, the
            // count stays 0.
            if (dirFile.list() != null) {
                decorationView.frameCount = dirFile.list().length;
            }

            if (decorationViewObject.has("duration")) {
                decorationView.duration = decorationViewObject.getInt("duration");
            }
            if (decorationViewObject.has("loop")) {
                decorationView.loop = decorationViewObject.getBoolean("loop");
            }

            if (decorationViewObject.has("fillafter")) {
                decorationView.fillAfter = decorationViewObject.getBoolean("fillafter");
            }

            if (decorationViewObject.has("sounds")) {
                decorationView.sounds = new ArrayList<>();
                parseSounds(decorationViewObject, decorationView.sounds);
            }

            if (decorationViewObject.has("text")) {
                decorationView.texts = new ArrayList<>();
                parseTextItems(decorationViewObject, decorationView.texts);
            }

            decorationViews.add(decorationView);
        }
    }

    /**
     * Turns each non-null item into one Layer, appended in array order. "layers" is required. For
     * backgrounds, either a single "backgrounds" array is used, or both "backgrounds_port" and
     * "backgrounds_land" must be present, or the parse fails. Each of these arrays is appended to
     * the same layer.layers list: foreground entries first, then backgrounds, with portrait before
     * landscape.
     */
    private void parseLayers(JSONArray layersArray, ArrayList<Layer> layers) throws JSONException {
        for (int i = 0; i < layersArray.length(); i++) {
            if (layersArray.isNull(i)) {
                continue;
            }
            final Layer layer = new Layer();
            final JSONObject layerObject = layersArray.getJSONObject(i);
            String iconString = "";
            if (layerObject.has("icon")) {
                iconString = layerObject.getString("icon");
            }
            layer.parseLayerArray(layerObject.getJSONArray("layers"), false);

            if(layerObject.has("backgrounds")){
                layer.parseLayerArray(layerObject.getJSONArray("backgrounds"), false);
            }
            else{
                layer.parseLayerArray(layerObject.getJSONArray("backgrounds_port"), false);
                // Passing true marks these entries as landscape and also sets the Layer's own
                // landscape flag.
                layer.parseLayerArray(layerObject.getJSONArray("backgrounds_land"), true);
            }

            // Segment, bound and filter are optional; when absent, the Layer's getters return null
            // for them.
            if (layerObject.has("segment")) {
                final JSONObject segmentObject = layerObject.getJSONObject("segment");
                layer.parseSegment(segmentObject);
            }

            if (layerObject.has("bound")) {
                layer.parseBound(layerObject.getJSONObject("bound"));
            }


            if (layerObject.has("filter")) {
                layer.parseFilter(layerObject.getJSONObject("filter"));
            }

            // The layer is only added after all its parts have parsed, so a failure partway
            // through leaves no half-built Layer in the list.
            layers.add(layer);
        }
    }

    /**
     * MOUTH is the only event type that parseEvents accepts.
     */
    enum EventType {
        MOUTH,
    }

    /**
     * Holds one scene item: its ordered LayerFile entries plus the optional segmentation, bounding
     * positions and colour filter read by the private parse methods.
     */
    public class Layer {

        /**
         * One bounding rectangle from bound.positions; angleZ stays 0 and alpha stays 1.0 when the
         * scene omits them.
         */
        public class Position {
            public int x;
            public int y;
            public int width;
            public int height;
            int angleZ = 0;
            public double alpha = 1.0;
        }

        public class Filter {
            public String name;
            /**
             * Stays 0 when the filter object has a name but no value.
             */
            public long value = 0;
        }

        /**
         * Segmentation settings. hasContour becomes true as soon as either a contour line or a
         * contour image has been parsed, and value stays 0 when the scene gives none.
         */
        public class Segment {
            public class SegmentFilter {
                public String name;
                public long value;
            }

            class ContourImage {
                String folder;
                /**
                 * Defaults to 1 when contourimage has no scale key.
                 */
                long scale = 1;
            }

            class ContourLine {
                int pointSize;
                String color;
            }

            ContourLine contourLine;
            ContourImage contourImage;
            SegmentFilter filter;
            int value;
            boolean hasContour = false;

            /**
             * The folder is resolved against rootDir and must be an existing directory, otherwise
             * the JSONException aborts the whole scene parse.
             */
            private void parseContourImage(JSONObject contourImageObject) throws JSONException {
                contourImage = new ContourImage();
                contourImage.folder = rootDir + contourImageObject.getString("folder");
                final File dirFile = new File(contourImage.folder);
                if (dirFile.isDirectory() == false) {
                    throw new JSONException("parseDecorationView folder String is NOT a directory " + contourImage.folder);
                }

                if (contourImageObject.has("scale")) {
                    contourImage.scale = contourImageObject.getLong("scale");
                }

                // Set only after the directory check passes, so a failed contour image never marks
                // the segment as having a contour.
                hasContour = true;
                TrtcLog.debug("ar.SceneParser", "parseContourImage " + contourImage.folder + ", scale: " + contourImage.scale);
            }

            /**
             * pointsize and color are both optional and default to 0 and null, yet hasContour is
             * still set even when the object is empty.
             */
            private void parseContourLine(JSONObject contourlineObject) throws JSONException {
                contourLine = new ContourLine();

                if (contourlineObject.has("pointsize")) {
                    contourLine.pointSize = contourlineObject.getInt("pointsize");
                }

                if (contourlineObject.has("color")) {
                    contourLine.color = contourlineObject.getString("color");
                }

                hasContour = true;
                TrtcLog.debug("ar.SceneParser", "parseContourLine pointSize: " + contourLine.pointSize + ", color: " + contourLine.color);
            }

            /**
             * name and value are both required here, unlike the Layer-level filter where value is
             * optional.
             */
            private void parseSegmentFilter(JSONObject filterObject) throws JSONException {
                filter = new SegmentFilter();
                filter.name = filterObject.getString("name");
                filter.value = filterObject.getLong("value");
            }

            public SegmentFilter getFilter() {
                return filter;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * One animation or model entry from a layers or backgrounds array. Defaults: 2D, not
         * landscape, looping, duration 1000, no gravity. events is always a non-null list, while
         * sounds stays null unless the entry has a sounds array.
         */
        class LayerFile {
            boolean is2D = true, hasGravity = false, landscape = false, drawOverlay = false;
            boolean segment = false;
            String folder, pngPath, objPath, gravity;
            double scale = 1;
            boolean loop = true, fillAfter = false;
            ArrayList<EventType> events;
            int landmark;
            int duration = 1000;
            ArrayList<SoundItem> sounds;
            boolean rotateMovement = false;

            LayerFile() {
                events = new ArrayList<>();
            }
        }

        private Segment segment;
        Filter filter;
        ArrayList<Position> positions;
        boolean cornerRadius = false;
        boolean landscape = false;

        public ArrayList<LayerFile> layers = new ArrayList<>();

        /**
         * Scans the folder for texture and model files by extension, compared case-insensitively.
         * Names without a dot are skipped. If several files share an extension, the last one in
         * listing order wins, and File.list gives no fixed order. Both paths must be found or the
         * entry is rejected.
         */
        private void findModelFiles(File dirFile, LayerFile file) throws JSONException {
            for (String name : dirFile.list()) {
                int start = name.lastIndexOf(".");
                if (start < 0) {
                    continue;
                }
                // The extension includes the dot and starts at the last one, so "hat.v2.OBJ" gives
                // ".OBJ", which matches the model branch.
                String ext = name.substring(start);

                if (ext.equalsIgnoreCase(".png")) {
                    file.pngPath = dirFile.getAbsolutePath() + File.separatorChar + name;
                } else if (ext.equalsIgnoreCase(".obj")) {
                    file.objPath = dirFile.getAbsolutePath() + File.separatorChar + name;
                }
            }

            if (file.pngPath == null || file.pngPath.isEmpty() || file.objPath == null || file.objPath.isEmpty()) {
                throw new JSONException("3D file information error. texture: " + file.pngPath + ", obj: " + file.objPath);
            }
        }

        /**
         * Each event needs a string "type"; "mouth" in any case maps to MOUTH, and any other type
         * fails the whole parse rather than being skipped.
         */
        private void parseEvents(JSONArray eventsArray, ArrayList<EventType> events) throws JSONException {
            for (int i = 0; i < eventsArray.length(); i++) {
                final JSONObject eventObject = eventsArray.getJSONObject(i);
                String type = eventObject.getString("type");

                if (type.equalsIgnoreCase("mouth")) {
                    events.add(EventType.MOUTH);
                } else {
                    throw new JSONException("Unsupported event type " + type);
                }
            }
        }

        /**
         * Maps a landmark name, in any letter case, to the numeric id used for 2D placement:
         * "nose" returns 4 and "FOREHEAD" returns 101. An unrecognised name throws.
         */
        private int parseLandmark(String landmark) throws JSONException {
            if (landmark.equalsIgnoreCase("RIGHT_SIDE")) {
                return 0;
            } else if (landmark.equalsIgnoreCase("MENTON")) {
                return 1;
            } else if (landmark.equalsIgnoreCase("LEFT_SIDE")) {
                return 2;
            } else if (landmark.equalsIgnoreCase("SELLION")) {
                return 3;
            } else if (landmark.equalsIgnoreCase("NOSE")) {
                return 4;
            } else if (landmark.equalsIgnoreCase("RIGHT_EYE_OUTER")) {
                return 5;
            } else if (landmark.equalsIgnoreCase("RIGHT_EYE_INNER")) {
                return 6;
            } else if (landmark.equalsIgnoreCase("LEFT_EYE_INNER")) {
                return 7;
            } else if (landmark.equalsIgnoreCase("LEFT_EYE_OUTER")) {
                return 8;
            } else if (landmark.equalsIgnoreCase("MOUTH_UP")) {
                return 9;
            } else if (landmark.equalsIgnoreCase("MOUTH_DOWN")) {
                return 10;
            } else if (landmark.equalsIgnoreCase("FOREHEAD")) {
                return 101;
            } else if (landmark.equalsIgnoreCase("TOP_HEAD")) {
                return 102;
            } else if (landmark.equalsIgnoreCase("MOUTH_CENTER")) {
                return 103;
            }

            throw new JSONException("landmark parse failed " + landmark);
        }

        /**
         * Appends one LayerFile per array element to this Layer. filetype, folder and scale are
         * required, and folder must be an existing directory. is2D is true only for the exact
         * lowercase string "2d", so "2D" is treated as a 3D model.
         */
        private void parseLayerArray(JSONArray layerArray, boolean landscapeType) throws JSONException {
            // The flag is only ever set, never cleared, so once a landscape array is parsed the
            // Layer stays marked landscape.
            if(landscapeType){
                landscape = true;
            }
            for (int j = 0; j < layerArray.length(); j++) {
                final JSONObject layerObject = layerArray.getJSONObject(j);
                LayerFile file = new LayerFile();
                file.is2D = layerObject.getString("filetype").equals("2d");
                file.folder = rootDir + layerObject.getString("folder");
                file.scale = layerObject.getDouble("scale");
                file.landscape = landscapeType;

                if (layerObject.has("duration")) {
                    file.duration = layerObject.getInt("duration");
                }

                final File dirFile = new File(file.folder);
                if (dirFile.isDirectory() == false) {
                    throw new JSONException("parseLayer folder String is NOT a directory " + file.folder);

                }

                if (layerObject.has("event")) {
                    final JSONArray eventsArray = layerObject.getJSONArray("event");

                    parseEvents(eventsArray, file.events);
                }

                if(layerObject.has("rotatemovement")){
                    file.rotateMovement = layerObject.getBoolean("rotatemovement");
                }

                if (layerObject.has("loop")) {
                    file.loop = layerObject.getBoolean("loop");
                }
                if (layerObject.has("fillafter")) {
                    file.fillAfter = layerObject.getBoolean("fillafter");
                }

                if (layerObject.has("sounds")) {
                    file.sounds = new ArrayList<>();
                    parseSounds(layerObject, file.sounds);
                }

                if (layerObject.has("drawoverlayer")) {
                    file.drawOverlay = layerObject.getBoolean("drawoverlayer");
                }

                // A gravity entry is positioned by its gravity string, so it needs neither a
                // landmark nor model files. Without gravity, a 3D entry must supply a png and an
                // obj in its folder, and a 2D entry must have a landmark.
                if (layerObject.has("gravity")) {
                    file.hasGravity = true;
                    file.gravity = layerObject.getString("gravity");
                    // The has check short-circuits, so segment is read only when present and
                    // otherwise stays false; this key is only looked at for gravity entries.
                    file.segment = layerObject.has("segment") && layerObject.getBoolean("segment");
                } else {
                    file.hasGravity = false;

                    if (file.is2D == false) {
                        findModelFiles(dirFile, file);
                    } else {
                        String landmarkString = layerObject.getString("landmark");
                        file.landmark = parseLandmark(landmarkString);
                    }
                }

                layers.add(file);
            }
        }

        /**
         * Returns null when the bound has no positions or an empty positions array.
         */
        public ArrayList<Position> getPositions() {
            return positions;
        }

        public Filter getFilter() {
            return filter;
        }

        public Segment getSegment() { return segment; }

        public boolean isCornerRadius() {
            return cornerRadius;
        }

        /**
         * cornerradius is optional. positions is allocated only for a non-empty array, so
         * positions stays null instead of becoming an empty list.
         */
        private void parseBound(JSONObject boundObject) throws JSONException {
            if (boundObject.has("cornerradius")) {
                cornerRadius = boundObject.getBoolean("cornerradius");
            }

            if (boundObject.has("positions") == false)
                return;

            final JSONArray positionArray = boundObject.getJSONArray("positions");
            if (positionArray.length() == 0) {
                return;
            }

            positions = new ArrayList<>();

            for(int i = 0; i < positionArray.length(); i++) {
                final JSONObject positionObject = positionArray.getJSONObject(i);
                Position position = new Position();
                position.x = positionObject.getInt("x");
                position.y = positionObject.getInt("y");
                position.width = positionObject.getInt("width");
                position.height = positionObject.getInt("height");

                // anglex and angley are read but not stored
                if (positionObject.has("anglex"))
                    positionObject.getInt("anglex");

                if (positionObject.has("angley"))
                    positionObject.getInt("angley");

                // angleZ is the only stored rotation; without the key it keeps 0.
                if (positionObject.has("anglez"))
                    position.angleZ= positionObject.getInt("anglez");

                if (positionObject.has("alpha"))
                    position.alpha = positionObject.getDouble("alpha");

                positions.add(position);
            }
        }

        /**
         * Without a name the filter stays null even if a value is present; with a name but no
         * value, the value stays 0.
         */
        private void parseFilter(JSONObject filterObject) throws JSONException {
            if (filterObject.has("name") == false)
                return;

            filter = new Filter();
            filter.name = filterObject.getString("name");

            if (filterObject.has("value")) {
                filter.value = filterObject.getLong("value");
            }
        }

        /**
         * Always creates the Segment, even from an empty object. The contour line is parsed before
         * the contour image, and a bad contour image folder aborts the parse after the line has
         * already been stored.
         */
        private void parseSegment(JSONObject segmentObject) throws JSONException {
            segment = new Segment();

            if (segmentObject.has("contourline")) {
                final JSONObject contourlineObject = segmentObject.getJSONObject("contourline");
                segment.parseContourLine(contourlineObject);
            }

            if (segmentObject.has("contourimage")) {
                final JSONObject contourImageObject = segmentObject.getJSONObject("contourimage");
                segment.parseContourImage(contourImageObject);
            }

            if (segmentObject.has("filter")) {
                final JSONObject filterObject = segmentObject.getJSONObject("filter");
                segment.parseSegmentFilter(filterObject);
            }

            if (segmentObject.has("value")) {
                segment.value = segmentObject.getInt("value");
                TrtcLog.debug("ar.SceneParser", "parseSegment segment.value: " + segment.value);
            }
        }
    }

    /**
     * One text area of a decoration view. All fields are filled from required JSON keys.
     */
    public class TextItem {
        public int x, y, width, height;
        public int size;
        public String color;
    }

    /**
     * path is already absolute under rootDir's sounds folder; index and volume come straight from
     * the scene.
     */
    public class SoundItem {
        public String path;
        public int index;
        public double volume;
    }

    /**
     * One frame-sequence overlay. frameCount is the number of entries in folder, and sounds and
     * texts stay null when the scene omits them.
     */
    public class DecorationView {
        String folder;
        public int duration;
        public boolean loop = true;
        ArrayList<SoundItem> sounds;
        ArrayList<TextItem> texts;
        boolean fillAfter = false;
        public int frameCount = 0;
    }

    /**
     * NONE is the default and is kept when renderingorder is absent or unrecognised.
     */
    public enum RenderingOrder {
        NONE,
        MY_ITEMS,
        PEER_ITEMS,
    }

    public String getBgmPath() {
        return bgmPath;
    }

    public double getBgmVolume(){
        return  bgmVolume;
    }

    /**
     * Returns the internal list itself, so callers see later additions and any change they make
     * affects this parser.
     */
    public ArrayList<DecorationView> getDecorationViews() {
        return decorationViews;
    }

    public int getMaxResolution() {
        return maxResolution;
    }

    public String getMode() {
        return mode;
    }

    public ArrayList<Layer> getMyItems() {
        return myItems;
    }

    public ArrayList<Layer> getPeerItems() {
        return peerItems;
    }

    public RenderingOrder getRenderingOrder() {
        return renderingOrder;
    }

    public String getScreenFrame() {
        return screenFrame;
    }

    public boolean isHasWord() {
        return hasWord;
    }

    public boolean isBgmLoop() {
        return bgmLoop;
    }


    /**
     * Returns false when rootPath is not a directory or when any JSONException occurs during
     * reading or parsing. mode, myitems and peeritems are required, and every other top-level key
     * is optional. Only JSONException is caught, so other runtime exceptions reach the caller.
     */
    public boolean parse(String rootPath) {
        rootDir = rootPath;
        File rootDirFile = new File(rootPath);

        if (rootDirFile.isDirectory() == false) {
            TrtcLog.error("ar.SceneParser", "Parse failed. not directory " + rootPath);
            return false;
        }

        try {
            String content = readSceneFile();
            TrtcLog.debug("ar.SceneParser", content);

            // If readSceneFile failed and returned an empty string, this constructor throws, and
            // the catch below turns that into false.
            JSONObject rootJsonObject = new JSONObject(content);
            mode = rootJsonObject.getString("mode");
            if (rootJsonObject.has("screenframe"))
                screenFrame = rootJsonObject.getString("screenframe");

            if (rootJsonObject.has("usefacedetect")) {
                useFaceDetect = rootJsonObject.getBoolean("usefacedetect");
            }

            if (rootJsonObject.has("renderingorder")) {
                final String renderingOrderString = rootJsonObject.getString("renderingorder");
                // Matching ignores case, so "PEERITEMS" also selects PEER_ITEMS; an unknown value
                // is only logged, and the previous order is kept.
                if (renderingOrderString != null && renderingOrderString.equalsIgnoreCase("peerItems")) {
                    renderingOrder = RenderingOrder.PEER_ITEMS;
                } else if (renderingOrderString != null && renderingOrderString.equalsIgnoreCase("myItems")) {
                    renderingOrder = RenderingOrder.MY_ITEMS;
                } else {
                    TrtcLog.error("ar.SceneParser", "Unsupported rendering order " + renderingOrderString);
                }
            }

            if (rootJsonObject.has("hasword")) {
                hasWord = rootJsonObject.getBoolean("hasword");
            }
            if (rootJsonObject.has("maxresolution")) {
                maxResolution = rootJsonObject.getInt("maxresolution");
            }

            // Once a non-empty file is named, loop and volume become required, and a missing one
            // fails the parse. An empty file name leaves bgmPath null and the defaults unchanged.
            if (rootJsonObject.has("bgm")) {
                final JSONObject bgmObject = rootJsonObject.getJSONObject("bgm");
                if (bgmObject != null && bgmObject.has("file") ) {
                    String file = bgmObject.getString("file");
                    if (file.isEmpty() == false) {
                        bgmPath = rootDir + "sounds" + File.separator + file;
                        bgmLoop = bgmObject.getBoolean("loop");
                        bgmVolume = bgmObject.getDouble("volume");
                    }
                }
            }

            // Both arrays are fetched before either is parsed, so a missing peeritems key fails
            // before any of my items are added.
            final JSONArray myItemsArray = rootJsonObject.getJSONArray("myitems");
            final JSONArray peerItemsArray = rootJsonObject.getJSONArray("peeritems");
            // My items are parsed completely before peer items, so an error in peeritems leaves
            // myItems fully populated.
            parseLayers(myItemsArray, myItems);
            parseLayers(peerItemsArray, peerItems);

            // Decoration views are optional and parsed last, after both item lists.
            if (rootJsonObject.has("decorationview")) {
                final JSONArray decorationViewsArray = rootJsonObject.getJSONArray("decorationview");
                parseDecorationViews(decorationViewsArray);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error("ar.SceneParser", e.toString());
            return false;
        }
    }

    /**
     * False unless the scene sets usefacedetect.
     */
    public boolean isUseFaceDetect() {
        return useFaceDetect;
    }
}
