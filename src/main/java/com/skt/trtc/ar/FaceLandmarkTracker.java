/*
 * Finds face landmarks inside each track's box and, when smoothing is on, steadies them across
 * frames before storing them on the track. detect multiplies the track's box by the scale from
 * setFrameSize to get buffer coordinates, asks the dlib detector for landmarks, and divides the
 * points back by that scale. It then hands them either straight to the track or to the inner
 * Smoother. Smoother keeps, per track id, a short history of raw frames and the last output it
 * produced; it blends the history with weighted averages and holds points at their previous
 * positions when they move less than a threshold derived from frame width and scale. setFrameSize
 * must run before detect so that width, height, scale and thresholds are set, and reset drops all
 * per-track smoothing state.
 */
package com.skt.trtc.ar;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.skt.trtc.dlib.FaceDetector;
import com.skt.trtc.dlib.VisionDetRet;
import com.skt.trtc.render.PixelBufferReader.PixelFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class FaceLandmarkTracker {
    private DlibFaceDetectorLoader loader;
    /**
     * Null when smoothing is off, in which case detect stores the unscaled points directly. Its
     * per-track maps are read and written inside blocks synchronized on this tracker in detect and
     * reset.
     */
    private Smoother smoother = null;

    /**
     * Buffer pixels per track unit. Box coordinates are multiplied by it before detection and
     * landmark coordinates are divided by it afterwards, so the default of 1.0 leaves both
     * unchanged.
     */
    private float scale = 1.0f;
    /**
     * Buffer size handed to the detector; stays zero until setFrameSize runs.
     */
    private int width;
    private int height;

    public FaceLandmarkTracker(DlibFaceDetectorLoader loader, boolean smooth) {
        this.loader = loader;
        if (smooth)
            smoother = new Smoother();
    }

    /**
     * Landmarks are found only inside the track's box, and the result replaces the track's
     * landmarks, directly or through smoothing mode 4. When the detector returns null, the track
     * keeps whatever landmarks it already had.
     */
    public void detect(ByteBuffer buffer, PixelFormat format, FaceTrack track) {
        FaceTrack.Rect2 box = track.getBox();
        FaceDetector detector = loader.getFaceDetector();
        // Box corners go from track units to buffer pixels. For example, with scale 0.5 and a box
        // at x=100 of width 200, the detector searches from 50 to 150, and a landmark it reports
        // at buffer x=75 is stored as 150.
        VisionDetRet faceLandmark = detector.detectLandmarks(buffer, format,
                width, height,
                (int) (box.x * scale), (int) (box.y * scale),
                (int) ((box.x + box.width) * scale), (int) ((box.y + box.height) * scale));

        if (faceLandmark != null) {
            ArrayList<Point> points = faceLandmark.getFaceLandmarks();
            // Guards the smoother's per-track history and previous output against a concurrent
            // reset, which clears the same maps under this lock.
            synchronized (this) {
                if (smoother == null) {
                    ArrayList<FaceTrack.Point2> convertedPoints = new ArrayList<FaceTrack.Point2>();
                    for (Point point : points)
                        convertedPoints.add(new FaceTrack.Point2(point.x / scale, point.y / scale));
                    FaceTrack.Landmarks landmarks = new FaceTrack.Landmarks(convertedPoints);
                    track.setLandmarks(landmarks);
                } else {
                    // Mode 4 here must match the mode setFrameSize passes to configure. Otherwise
                    // the thresholds would have been computed for a different mode.
                    smoother.smooth(4, points, track);
                }
            }
        }
    }

    /**
     * Runs contour detection on a whole bitmap and ignores this tracker's scale and smoother. Each
     * point is divided by its own axis ratio; for example, widthRatio 2 and heightRatio 4 turn a
     * point at (80, 80) into (40, 20).
     */
    public FaceTrack.Landmarks detectFromBitmap(Bitmap bitmap, float widthRatio, float heightRatio) {

        FaceDetector detector = loader.getFaceDetector();
        VisionDetRet faceLandmark = detector.findContours(bitmap);
        ArrayList<Point> points = faceLandmark.getFaceLandmarks();

        ArrayList<FaceTrack.Point2> convertedPoints = new ArrayList<FaceTrack.Point2>();
        for (Point point : points)
            convertedPoints.add(new FaceTrack.Point2(point.x / widthRatio, point.y / heightRatio));
        return new FaceTrack.Landmarks(convertedPoints);
    }


    /**
     * Has no effect; per-track smoothing state is cleared by reset instead.
     */
    public void stop() { }

    /**
     * Forgets every track's history and previous output, so the next frame of each track is taken
     * unsmoothed, as for a new track.
     */
    public void reset() {
        synchronized (this) {
            if (smoother != null)
                smoother.clear();
        }
    }

    /**
     * Stores the buffer size and scale used by detect and recomputes the smoother's thresholds
     * from them. Call it before detect, and again whenever the frame size or scale changes.
     */
    public void setFrameSize(int width, int height, float scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;

        if (smoother != null)
            smoother.configure(4, width, scale);
    }


    /**
     * Smooths successive landmark sets per track id in one of five modes chosen by smooth. Every
     * mode writes its result both to the track and to previousByTrack, where the next frame
     * compares against it.
     */
    private class Smoother {
        // Frame weights, row chosen by the number of past frames minus one
        private final float[][] weights = new float[][] {
                {1 / 3.0f, 2 / 3.0f},
                {1 / 11.0f, 4 / 11.0f, 6 / 11.0f},
                {1 / 42.0f, 6 / 42.0f, 15 / 42.0f, 20 / 42.0f},
                {1 / 163.0f, 8 / 163.0f, 28 / 163.0f, 56 / 163.0f, 70 / 163.0f},
                {1 / 638.0f, 10 / 638.0f, 45 / 638.0f, 120 / 638.0f, 210 / 638.0f, 252 / 638.0f},
                {1 / 2510.0f, 12 / 2510.0f, 66 / 2510.0f, 220 / 2510.0f, 495 / 2510.0f, 792 / 2510.0f, 924 / 2510.0f}
        };
        /**
         * Fraction of frame width used by the default mode: with width 640 and scale 2 the
         * distance is 0.01*640/2 = 3.2 track units, so the squared threshold is 10.24.
         */
        private double baseFactor = 0.01;
        /**
         * In the default mode, the new frame is accepted only when more than this fraction of
         * points moved past the threshold.
         */
        private float ratioThreshold = 0.5f;

        /**
         * Before weighting, the history is cut to windowSize-1 past frames, so with 3 at most two
         * past frames plus the current one are averaged.
         */
        private int windowSize = 3;
        private double mode1Factor = 0.005;
        private float ratioLimit = 0.5f;

        /**
         * Mode 2 uses factor A for points outside both regions, B for region A and C for region B.
         * Each region-ratio field is the moved fraction its group must exceed before its new
         * positions are taken.
         */
        private double mode2FactorA = 0.015;
        private float regionRatio = 0.4f;
        private double mode2FactorB = 0.008;
        private float regionRatioA = 0.6f;
        private double mode2FactorC = 0.008;
        private float regionRatioB = 0.5f;

        /**
         * With 2, mode 3 never averages more than one past frame with the current one, so it
         * always uses weight row 0: one third past, two thirds current.
         */
        private int windowSizeShort = 2;
        private double mode3FactorA = 0.015;
        private float mergeRatio = 0.4f;
        private double mode3FactorB = 0.008;
        private float regionRatioAF = 0.6f;
        private double mode3FactorC = 0.008;
        private float regionRatioBF = 0.5f;

        /**
         * Squared distances in track units, set by configure. Until configure runs they are zero,
         * and since no squared distance is below zero, every point then counts as moved.
         */
        double threshold;
        double thresholdA, thresholdB;
        /**
         * Inclusive index bounds of the two regions in modes 2 and 3. Region A is tested first, so
         * an index inside both ranges is treated as region A.
         */
        private int regionAStart, regionAEnd, regionBStart, regionBEnd;

        /**
         * Last smoothed output per track id, which the next frame is compared against.
         * historyByTrack instead keeps raw scaled detections, so averaging never feeds on its own
         * output.
         */
        private SparseArray<FaceTrack.Landmarks> previousByTrack = new SparseArray<FaceTrack.Landmarks>();
        private SparseArray<ArrayList<FaceTrack.Landmarks>> historyByTrack = new SparseArray<ArrayList<FaceTrack.Landmarks>>();
        /**
         * Per-point running sums, allocated once on first use and sized by that frame's point
         * count. All tracks and modes share them.
         */
        private float[] sumX = null;
        private float[] sumY = null;

        /**
         * Moves point 1 to position 8 and shifts points 2 to 8 down by one, leaving 0, 9 and 10 in
         * place. Any list that does not have exactly 11 points yields null. copyMovable applies
         * the inverse order.
         */
        private FaceTrack.Landmarks reorder(ArrayList<FaceTrack.Point2>  points) {
            if (points.size() != 11)
                return null;

            ArrayList<FaceTrack.Point2> others = new ArrayList<FaceTrack.Point2>();
            others.add(points.get(0));
            others.add(points.get(2));
            others.add(points.get(3));
            others.add(points.get(4));
            others.add(points.get(5));
            others.add(points.get(6));
            others.add(points.get(7));
            others.add(points.get(8));
            others.add(points.get(1));
            others.add(points.get(9));
            others.add(points.get(10));

            return new FaceTrack.Landmarks(others);
        }

        // Keeps the previous points unless enough of them moved past the threshold
        private void smoothThreshold(ArrayList<Point> orgPsoints, FaceTrack track) {
            ArrayList<FaceTrack.Point2> points = new ArrayList<FaceTrack.Point2>();

            FaceTrack.Landmarks smoothedLandmarks = previousByTrack.get(track.getTrackId());
            // First frame for this track: there is nothing to compare against, so the raw scaled
            // points are used as they are.
            if (smoothedLandmarks == null) {
                for (Point point : orgPsoints)
                    points.add(new FaceTrack.Point2(point.x / scale, point.y / scale));
                smoothedLandmarks = new FaceTrack.Landmarks(points);
            } else {
                int total = orgPsoints.size();
                int changeCount = 0;
                ArrayList<FaceTrack.Point2> previousPoints = smoothedLandmarks.getPoints();
                for (int k = 0; k < total; k++) {
                    Point orgPoint = orgPsoints.get(k);
                    FaceTrack.Point2 pre = previousPoints.get(k);

                    float x = orgPoint.x / scale;
                    float y = orgPoint.y / scale;
                    FaceTrack.Point2 point = null;
                    // A point that moved less than the threshold is pinned to its previous
                    // position, so small jitter does not reach the output.
                    if (squaredDistance(x, y, pre.x, pre.y) < threshold)
                        point = new FaceTrack.Point2(pre.x, pre.y);
                    else {
                        point = new FaceTrack.Point2(x, y);
                        changeCount++;
                    }
                    points.add(point);
                }

                // All or nothing: with 11 points, 6 moved gives 0.545 > 0.5 and the new set is
                // used, with its still points pinned. With 5 moved, 0.455 keeps the whole previous
                // set, including the points that did move.
                if (changeCount / (float)total > ratioThreshold)
                    smoothedLandmarks = new FaceTrack.Landmarks(points);
            }

            previousByTrack.put(track.getTrackId(), smoothedLandmarks);
            track.setLandmarks(smoothedLandmarks);
        }
        /**
         * Averages up to windowSize raw frames with rising weights, then applies the same
         * all-or-nothing threshold test as the default mode to the averaged points, using
         * ratioLimit.
         */
        private void smoothWeighted(ArrayList<Point> orgPsoints, FaceTrack track) {
            ArrayList<FaceTrack.Point2> pointsOrig = new ArrayList<FaceTrack.Point2>();
            ArrayList<FaceTrack.Point2> pointsTemp = new ArrayList<FaceTrack.Point2>();

            ArrayList<FaceTrack.Landmarks> history = getHistory(track);
            int historyCount = history.size();
            if (historyCount > 0) {
                // Dropping the oldest frame before weighting keeps at most windowSize-1 past
                // frames. The current frame is appended only after averaging.
                if (historyCount >= windowSize) {
                    // NOTE: drop only the oldest frame
                    history.remove(0);
                    historyCount--;
                }
                // Row n has n+2 weights: the leading half of binomial row 2n+2, divided by its sum
                // so that each row totals 1. The last and largest weight is the current frame's,
                // at position historyCount.
                float[] weightArr = weights[historyCount - 1];

                int index = 0;
                // Sizing happens only on the first call, so later frames are expected to carry no
                // more points than that first frame.
                if (sumX == null) {
                    sumX = new float[orgPsoints.size()];
                    sumY = new float[orgPsoints.size()];
                }
                for (FaceTrack.Landmarks landmarks : history) {
                    ArrayList<FaceTrack.Point2> points = landmarks.getPoints();
                    // The oldest frame assigns rather than adds, which resets sums left over from
                    // an earlier frame or track without a separate clear.
                    if (index == 0) {
                        int pointIndex = 0;
                        for (FaceTrack.Point2 point : points) {
                            sumX[pointIndex] = point.x * weightArr[index];
                            sumY[pointIndex] = point.y * weightArr[index];
                            pointIndex++;
                        }
                    } else {
                        int pointIndex = 0;
                        for (FaceTrack.Point2 point : points) {
                            sumX[pointIndex] += point.x * weightArr[index];
                            sumY[pointIndex] += point.y * weightArr[index];
                            pointIndex++;
                        }
                    }
                    index++;
                }

                // With past x values 10 and 12 and a current x of 14, row 1 gives 10/11 + 48/11 +
                // 84/11 = 142/11 ≈ 12.9.
                int pointIndex = 0;
                for (Point orgPoint : orgPsoints) {
                    float x = orgPoint.x / scale;
                    float y = orgPoint.y / scale;
                    sumX[pointIndex] += x * weightArr[index];
                    sumY[pointIndex] += y * weightArr[index];

                    FaceTrack.Point2 point = new FaceTrack.Point2(x, y);
                    FaceTrack.Point2 pointSmooth = new FaceTrack.Point2(sumX[pointIndex], sumY[pointIndex]);
                    pointsOrig.add(point);
                    pointsTemp.add(pointSmooth);
                    pointIndex++;
                }
            } else {
                // With no history yet, the raw points are both the output candidate and the first
                // history entry.
                for (Point orgPoint : orgPsoints) {
                    float x = orgPoint.x / scale;
                    float y = orgPoint.y / scale;

                    FaceTrack.Point2 point = new FaceTrack.Point2(x, y);
                    pointsOrig.add(point);
                    pointsTemp.add(point); // NOTE: keep original
                }
            }

            // History stores the raw scaled points, not the averaged ones.
            history.add(new FaceTrack.Landmarks(pointsOrig));


            FaceTrack.Landmarks smoothedLandmarks = previousByTrack.get(track.getTrackId());
            if (smoothedLandmarks == null) {
                smoothedLandmarks = new FaceTrack.Landmarks(pointsTemp);
            } else {
                ArrayList<FaceTrack.Point2> points = new ArrayList<FaceTrack.Point2>();

                int total = pointsTemp.size();
                int changeCount = 0;
                ArrayList<FaceTrack.Point2> previousPoints = smoothedLandmarks.getPoints();
                for (int k = 0; k < total; k++) {
                    FaceTrack.Point2 originalPoint = pointsTemp.get(k);
                    FaceTrack.Point2 pre = previousPoints.get(k);

                    float x = originalPoint.x;
                    float y = originalPoint.y;
                    FaceTrack.Point2 point = null;
                    // Averaged points are compared with the previous output, not with the previous
                    // raw detection.
                    if (squaredDistance(x, y, pre.x, pre.y) < threshold)
                        point = new FaceTrack.Point2(pre.x, pre.y);
                    else {
                        point = new FaceTrack.Point2(x, y);
                        changeCount++;
                    }
                    points.add(point);
                }

                if (changeCount / (float)total > ratioLimit)
                    smoothedLandmarks = new FaceTrack.Landmarks(points);
            }

            previousByTrack.put(track.getTrackId(), smoothedLandmarks);
            track.setLandmarks(smoothedLandmarks);
        }
        /**
         * Like the default mode, but points are split into region A, region B and the rest. Each
         * group has its own squared threshold and decides separately whether to take the new
         * positions or keep the previous ones.
         */
        private void smoothRegions(ArrayList<Point> orgPoints, FaceTrack track) {
            FaceTrack.Landmarks smoothedLandmarks = previousByTrack.get(track.getTrackId());

            if (smoothedLandmarks == null) {
                ArrayList<FaceTrack.Point2> points = new ArrayList<FaceTrack.Point2>();
                for (Point point : orgPoints)
                    points.add(new FaceTrack.Point2(point.x / scale, point.y / scale));
                smoothedLandmarks = new FaceTrack.Landmarks(points);
            } else {
                int total = orgPoints.size();
                int changeCount = 0;
                int changeCountA = 0;
                int changeCountB = 0;

                ArrayList<FaceTrack.Point2> previousPoints = smoothedLandmarks.getPoints();
                FaceTrack.Point2[] temp = new FaceTrack.Point2[total];
                for (int k = 0; k < total; k++) {
                    Point orgPoint = orgPoints.get(k);
                    FaceTrack.Point2 pre = previousPoints.get(k);

                    float x = orgPoint.x / scale;
                    float y = orgPoint.y / scale;
                    FaceTrack.Point2 point = null;
                    // Each group counts its own moved points, so motion in one region cannot push
                    // another region past its ratio.
                    if (k >= regionAStart && k <= regionAEnd) {
                        if (squaredDistance(x, y, pre.x, pre.y) < thresholdA)
                            point = new FaceTrack.Point2(pre.x, pre.y);
                        else {
                            point = new FaceTrack.Point2(x, y);
                            changeCountA++;
                        }
                    } else if (k >= regionBStart && k <= regionBEnd) {
                        if (squaredDistance(x, y, pre.x, pre.y) < thresholdB)
                            point = new FaceTrack.Point2(pre.x, pre.y);
                        else {
                            point = new FaceTrack.Point2(x, y);
                            changeCountB++;
                        }
                    } else {
                        if (squaredDistance(x, y, pre.x, pre.y) < threshold)
                            point = new FaceTrack.Point2(pre.x, pre.y);
                        else {
                            point = new FaceTrack.Point2(x, y);
                            changeCount++;
                        }
                    }
                    temp[k] = point;
                }

                // Bounds are inclusive, so a region from 3 to 7 holds 5 points.
                int totalA = regionAEnd - regionAStart + 1;
                int totalB = regionBEnd - regionBStart + 1;
                float ratioA = changeCountA / (float)totalA;
                float ratioB = changeCountB / (float)totalB;

                FaceTrack.Point2[] points = new FaceTrack.Point2[total];
                // The rest-group ratio uses the points outside both regions as its base. Its
                // copies cover only indices before region A and between the two regions.
                if (changeCount / (float)(total - totalA - totalB) > regionRatio) {
                    for (int k = 0; k < regionAStart; k++)
                        points[k] = temp[k];
                    for (int k = regionAEnd + 1; k < regionBStart; k++)
                        points[k] = temp[k];
                } else {
                    for (int k = 0; k < regionAStart; k++)
                        points[k] = previousPoints.get(k);
                    for (int k = regionAEnd + 1; k < regionBStart; k++)
                        points[k] = previousPoints.get(k);
                }

                // For example, with 5 points in region A and 4 moved, 0.8 > 0.6 takes the new
                // positions, with still points pinned. With 3 moved, 0.6 is not above the ratio,
                // so all of region A stays at its previous positions.
                if (ratioA > regionRatioA) {
                    for (int k = regionAStart; k <= regionAEnd; k++)
                        points[k] = temp[k];
                } else {
                    for (int k = regionAStart; k <= regionAEnd; k++)
                        points[k] = previousPoints.get(k);
                }

                if (ratioB > regionRatioB) {
                    for (int k = regionBStart; k <= regionBEnd; k++)
                        points[k] = temp[k];
                } else {
                    for (int k = regionBStart; k <= regionBEnd; k++)
                        points[k] = previousPoints.get(k);
                }

                // Arrays.asList is wrapped in a new ArrayList so the stored landmarks hold a
                // resizable list.
                smoothedLandmarks = new FaceTrack.Landmarks(new ArrayList<FaceTrack.Point2>(Arrays.asList(points)));
            }

            previousByTrack.put(track.getTrackId(), smoothedLandmarks);
            track.setLandmarks(smoothedLandmarks);
        }
        /**
         * Combines mode 1's weighted average, limited to one past frame, with mode 2's per-region
         * hold test applied to the averaged points, using the mode 3 ratio fields.
         */
        private void smoothWeightedRegions(ArrayList<Point> orgPoints, FaceTrack track) {

            ArrayList<FaceTrack.Point2> pointsOrig = new ArrayList<FaceTrack.Point2>();
            ArrayList<FaceTrack.Point2> pointsTemp = new ArrayList<FaceTrack.Point2>();

            // present
            ArrayList<FaceTrack.Landmarks> history = getHistory(track);
            int historyCount = history.size();
            if (historyCount > 0) {
                // With windowSizeShort 2, any existing history is cut to a single frame here, so
                // the weight row is always row 0.
                if (historyCount >= windowSizeShort) {
                    // NOTE: drop only the oldest frame
                    history.remove(0);
                    historyCount--;
                }
                float[] weightArr = weights[historyCount - 1];

                int index = 0;
                if (sumX == null) {
                    sumX = new float[orgPoints.size()];
                    sumY = new float[orgPoints.size()];
                }
                for (FaceTrack.Landmarks landmarks : history) {
                    ArrayList<FaceTrack.Point2> points = landmarks.getPoints();
                    if (index == 0) {
                        int pointIndex = 0;
                        for (FaceTrack.Point2 point : points) {
                            sumX[pointIndex] = point.x * weightArr[index];
                            sumY[pointIndex] = point.y * weightArr[index];
                            pointIndex++;
                        }
                    } else {
                        int pointIndex = 0;
                        for (FaceTrack.Point2 point : points) {
                            sumX[pointIndex] += point.x * weightArr[index];
                            sumY[pointIndex] += point.y * weightArr[index];
                            pointIndex++;
                        }
                    }
                    index++;
                }

                int pointIndex = 0;
                for (Point orgPoint : orgPoints) {
                    float x = orgPoint.x / scale;
                    float y = orgPoint.y / scale;
                    sumX[pointIndex] += x * weightArr[index];
                    sumY[pointIndex] += y * weightArr[index];

                    FaceTrack.Point2 point = new FaceTrack.Point2(x, y);
                    FaceTrack.Point2 pointSmooth = new FaceTrack.Point2(sumX[pointIndex], sumY[pointIndex]);
                    pointsOrig.add(point);
                    pointsTemp.add(pointSmooth);
                    pointIndex++;
                }
            } else {
                for (Point orgPoint : orgPoints) {
                    float x = orgPoint.x / scale;
                    float y = orgPoint.y / scale;

                    FaceTrack.Point2 point = new FaceTrack.Point2(x, y);
                    pointsOrig.add(point);
                    pointsTemp.add(point); // NOTE: keep original
                }
            }

            history.add(new FaceTrack.Landmarks(pointsOrig));


            // previous
            FaceTrack.Landmarks smoothedLandmarks = previousByTrack.get(track.getTrackId());

            ArrayList<FaceTrack.Point2> previousPoints = null;
            if (smoothedLandmarks == null) {
                smoothedLandmarks = new FaceTrack.Landmarks(pointsTemp);
            } else {
                int total = pointsTemp.size();
                int changeCount = 0;
                int changeCountA = 0;
                int changeCountB = 0;

                previousPoints = smoothedLandmarks.getPoints();
                FaceTrack.Point2[] temp = new FaceTrack.Point2[total];
                for (int k = 0; k < total; k++) {
                    FaceTrack.Point2 orgPoint = pointsTemp.get(k);
                    FaceTrack.Point2 pre = previousPoints.get(k);

                    float x = orgPoint.x;
                    float y = orgPoint.y;
                    FaceTrack.Point2 point = null;
                    if (k >= regionAStart && k <= regionAEnd) {
                        if (squaredDistance(x, y, pre.x, pre.y) < thresholdA)
                            point = new FaceTrack.Point2(pre.x, pre.y);
                        else {
                            point = new FaceTrack.Point2(x, y);
                            changeCountA++;
                        }
                    } else if (k >= regionBStart && k <= regionBEnd) {
                        if (squaredDistance(x, y, pre.x, pre.y) < thresholdB)
                            point = new FaceTrack.Point2(pre.x, pre.y);
                        else {
                            point = new FaceTrack.Point2(x, y);
                            changeCountB++;
                        }
                    } else {
                        if (squaredDistance(x, y, pre.x, pre.y) < threshold)
                            point = new FaceTrack.Point2(pre.x, pre.y);
                        else {
                            point = new FaceTrack.Point2(x, y);
                            changeCount++;
                        }
                    }
                    temp[k] = point;
                }

                int totalA = regionAEnd - regionAStart + 1;
                int totalB = regionBEnd - regionBStart + 1;
                float ratioA = changeCountA / (float)totalA;
                float ratioB = changeCountB / (float)totalB;


                FaceTrack.Point2[] points = new FaceTrack.Point2[total];
                // The same grouping as mode 2, with mergeRatio, regionRatioAF and regionRatioBF as
                // the group limits.
                if (changeCount / (float)(total - totalA - totalB) > mergeRatio) {
                    for (int k = 0; k < regionAStart; k++)
                        points[k] = temp[k];
                    for (int k = regionAEnd + 1; k < regionBStart; k++)
                        points[k] = temp[k];
                } else {
                    for (int k = 0; k < regionAStart; k++)
                        points[k] = previousPoints.get(k);
                    for (int k = regionAEnd + 1; k < regionBStart; k++)
                        points[k] = previousPoints.get(k);
                }

                if (ratioA > regionRatioAF) {
                    for (int k = regionAStart; k <= regionAEnd; k++)
                        points[k] = temp[k];
                } else {
                    for (int k = regionAStart; k <= regionAEnd; k++)
                        points[k] = previousPoints.get(k);
                }

                if (ratioB > regionRatioBF) {
                    for (int k = regionBStart; k <= regionBEnd; k++)
                        points[k] = temp[k];
                } else {
                    for (int k = regionBStart; k <= regionBEnd; k++)
                        points[k] = previousPoints.get(k);
                }

                smoothedLandmarks = new FaceTrack.Landmarks(new ArrayList<FaceTrack.Point2>(Arrays.asList(points)));
            }

            previousByTrack.put(track.getTrackId(), smoothedLandmarks);
            track.setLandmarks(smoothedLandmarks);
        }
        /**
         * The smoothing used by detect. It averages up to windowSize raw frames like mode 1, then
         * compares the result with the previous output in reordered form. The two points treated
         * as fixed, indices 9 and 10, are only pinned when nearly still; the other nine move
         * together or not at all.
         */
        private void smoothWithPrevious(ArrayList<Point> orgPoints, FaceTrack track) {
            ArrayList<FaceTrack.Point2> pointsOrig = new ArrayList<FaceTrack.Point2>();
            ArrayList<FaceTrack.Point2> pointsTemp = new ArrayList<FaceTrack.Point2>();

            ArrayList<FaceTrack.Landmarks> history = getHistory(track);
            int historyCount = history.size();
            if (historyCount > 0) {
                // Same trimming as mode 1, so at most two past frames plus the current one are
                // averaged.
                if (historyCount >= windowSize) {
                    // NOTE: drop only the oldest frame
                    history.remove(0);
                    historyCount--;
                }
                float[] weightArr = weights[historyCount - 1];

                int index = 0;
                if (sumX == null) {
                    sumX = new float[orgPoints.size()];
                    sumY = new float[orgPoints.size()];
                }
                for (FaceTrack.Landmarks landmarks : history) {
                    ArrayList<FaceTrack.Point2> points = landmarks.getPoints();
                    if (index == 0) {
                        int pointIndex = 0;
                        for (FaceTrack.Point2 point : points) {
                            sumX[pointIndex] = point.x * weightArr[index];
                            sumY[pointIndex] = point.y * weightArr[index];
                            pointIndex++;
                        }
                    } else {
                        int pointIndex = 0;
                        for (FaceTrack.Point2 point : points) {
                            sumX[pointIndex] += point.x * weightArr[index];
                            sumY[pointIndex] += point.y * weightArr[index];
                            pointIndex++;
                        }
                    }
                    index++;
                }

                int pointIndex = 0;
                for (Point orgPoint : orgPoints) {
                    float x = orgPoint.x / scale;
                    float y = orgPoint.y / scale;
                    sumX[pointIndex] += x * weightArr[index];
                    sumY[pointIndex] += y * weightArr[index];

                    FaceTrack.Point2 point = new FaceTrack.Point2(x, y);
                    FaceTrack.Point2 pointSmooth = new FaceTrack.Point2(sumX[pointIndex], sumY[pointIndex]);
                    pointsOrig.add(point);
                    pointsTemp.add(pointSmooth);
                    pointIndex++;
                }
            } else {
                for (Point orgPoint : orgPoints) {
                    float x = orgPoint.x / scale;
                    float y = orgPoint.y / scale;

                    FaceTrack.Point2 point = new FaceTrack.Point2(x, y);
                    pointsOrig.add(point);
                    pointsTemp.add(point); // NOTE: keep original
                }
            }

            history.add(new FaceTrack.Landmarks(pointsOrig));


            FaceTrack.Landmarks previousLandmarks = previousByTrack.get(track.getTrackId());

            FaceTrack.Landmarks prePoints = null;
            // Stored output from a frame without exactly 11 points reorders to null and is treated
            // like no previous frame.
            if (previousLandmarks != null)
                prePoints = reorder(previousLandmarks.getPoints());

            // reorder copies references, so changing a point of curPoints below also changes the
            // same point inside pointsTemp.
            FaceTrack.Landmarks curPoints = reorder(pointsTemp);
            if (prePoints != null) {
                ArrayList<FaceTrack.Point2> cur = curPoints.getPoints();
                ArrayList<FaceTrack.Point2> pre = prePoints.getPoints();

                int total = cur.size();
                int changeCount = 0;
                for (int k = 0; k < total; k++) {
                    FaceTrack.Point2 currentPoint = cur.get(k);
                    FaceTrack.Point2 prePoint = pre.get(k);

                    double dist = squaredDistance(currentPoint.x, currentPoint.y, prePoint.x, prePoint.y);
                    // Fixed points use the tighter thresholdB and never count toward the change
                    // ratio. For example, with width 640 and scale 2, thresholdB is 3.2² = 10.24
                    // against 4.8² = 23.04 for the others.
                    if (isFixedPoint(k)) {
                        if (dist < thresholdB) {
                            currentPoint.x = prePoint.x;
                            currentPoint.y = prePoint.y;
                        }
                    } else {
                        if (dist < threshold) {
                            currentPoint.x = prePoint.x;
                            currentPoint.y = prePoint.y;
                        } else
                            changeCount++;
                    }
                }

                // The ratio is taken over the 9 movable points. With 3 moved, 0.333 < 0.4 puts all
                // 9 back at their previous positions while the fixed points keep their current
                // values; with 4 moved, 0.444 keeps each point's own pin-or-move result.
                if (changeCount / (float)(total - getFixedCount()) < 0.4f) {
                    ArrayList<FaceTrack.Point2> points = new ArrayList<FaceTrack.Point2>();
                    for (int k = 0; k < total; k++) {
                        if (isFixedPoint(k))
                            points.add(cur.get(k));
                        else
                            points.add(pre.get(k));
                    }
                    curPoints = new FaceTrack.Landmarks(points);
                }
            }

            // Writes the reordered result back into pointsTemp in detector order; when curPoints
            // is null, pointsTemp is kept as averaged.
            copyMovable(curPoints, pointsTemp);
            // The stored previous output is the final result, so the next frame is compared
            // against what the track received.
            previousByTrack.put(track.getTrackId(), new FaceTrack.Landmarks(pointsTemp));
            track.setLandmarks(new FaceTrack.Landmarks(pointsTemp));

        }


        /**
         * Creates and registers an empty history on a track's first frame, so callers can always
         * append to the returned list.
         */
        private ArrayList<FaceTrack.Landmarks> getHistory(FaceTrack track) {
            int trackId = track.getTrackId();
            ArrayList<FaceTrack.Landmarks> history = historyByTrack.get(trackId);
            if (history == null) {
                history = new ArrayList<FaceTrack.Landmarks>();
                historyByTrack.put(trackId, history);
            }

            return history;
        }

        /**
         * Differences are squared in float and then widened to double, so the comparison with the
         * squared thresholds needs no square root.
         */
        private double squaredDistance(float x1, float y1, float x2, float y2) {
            float xPart = x1 - x2;
            float yPart = y1 - y2;

            return xPart * xPart + yPart * yPart;
        }
        // Writes the reordered points back in their original order
        private void copyMovable(FaceTrack.Landmarks source, ArrayList<FaceTrack.Point2> points) {
            // With no reordered source there is nothing to write back, and the caller's list is
            // left as it is.
            if (source == null)
                return;
            // The fixed mapping below covers only 11-point lists; any other size is left
            // untouched.
            if (points.size() != 11)
                return;

            points.set(0, source.getPoints().get(0));
            points.set(2, source.getPoints().get(1));
            points.set(3, source.getPoints().get(2));
            points.set(4, source.getPoints().get(3));
            points.set(5, source.getPoints().get(4));
            points.set(6, source.getPoints().get(5));
            points.set(7, source.getPoints().get(6));
            points.set(8, source.getPoints().get(7));
            points.set(1, source.getPoints().get(8));
            points.set(9, source.getPoints().get(9));
            points.set(10, source.getPoints().get(10));
        }

        /**
         * Positions 9 and 10 stay in place under reorder, so these indices name the same two
         * points in both orders.
         */
        private boolean isFixedPoint(int index) {
            return (index == 9 || index == 10);
        }

        /**
         * Matches the two indices isFixedPoint accepts; smoothWithPrevious subtracts it so the
         * change ratio counts movable points only.
         */
        private int getFixedCount() {
            return 2;
        }

        /**
         * Modes 1 to 4 pick a strategy and any other value falls back to the plain threshold mode.
         * The mode should match the last configure call, because each mode reads only the
         * thresholds that configure sets for it.
         */
        public void smooth(int mode, ArrayList<Point> orgPoints, FaceTrack track) {
            switch (mode) {
                case 1:
                    smoothWeighted(orgPoints, track);
                    break;

                case 2:
                    smoothRegions(orgPoints, track);
                    break;

                case 3:
                    smoothWeightedRegions(orgPoints, track);
                    break;

                case 4:
                    smoothWithPrevious(orgPoints, track);
                    break;

                default:
                    smoothThreshold(orgPoints, track);
                    break;
            }
        }

        /**
         * The running sums are kept, since the next weighted frame overwrites them starting from
         * its oldest history entry.
         */
        public void clear() {
            historyByTrack.clear();
            previousByTrack.clear();
        }

        /**
         * Sets only the thresholds the given mode reads; thresholds for other modes keep their
         * earlier values.
         */
        public void configure(int mode, int width, float scale) {
            switch (mode) {
                case 1:
                    threshold = (mode1Factor * width) / (double)scale;
                    threshold = threshold * threshold;
                    break;

                case 2:
                    // Modes 2 and 3 divide the squared length by scale once, while the other modes
                    // square the length already divided by scale. With width 640 and scale 2, this
                    // gives 9.6²/2 = 46.08 here against 4.8² = 23.04 in mode 4.
                    threshold = (mode2FactorA * width) * (mode2FactorA * width) / (double)scale;
                    thresholdA = (mode2FactorB * width) * (mode2FactorB * width) / (double)scale;
                    thresholdB = (mode2FactorC * width) * (mode2FactorC * width) / (double)scale;
                    break;

                case 3:
                    threshold = (mode3FactorA * width) * (mode3FactorA * width) / (double)scale;
                    thresholdA = (mode3FactorB * width) * (mode3FactorB * width) / (double)scale;
                    thresholdB = (mode3FactorC * width) * (mode3FactorC * width) / (double)scale;
                    break;

                case 4:
                    // With width 640 and scale 2, the movable threshold is (0.015*640/2)² = 4.8² =
                    // 23.04 and the fixed-point threshold is (0.01*640/2)² = 3.2² = 10.24.
                    threshold = (0.015 * width) / (double)scale;
                    threshold = threshold * threshold;
                    thresholdB = (0.01 * width) / (double)scale;
                    thresholdB = thresholdB * thresholdB;
                    break;

                default:
                    threshold = (baseFactor * width) / (double)scale;
                    threshold = threshold * threshold;
                    break;
            }
        }
    }
}
