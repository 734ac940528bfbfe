/*
 * Holds one detected face: its box in frame coordinates, a track id linking it to faces in other
 * frames, optional landmark points, and the smallest squared center distance by which a previous
 * track has claimed it. FaceDetector creates each one with id -1 and distance Float.MAX_VALUE,
 * then sets both during matching; landmarks arrive separately through setLandmarks. The angle,
 * size and landmark-coordinate methods read points 0, 1, 2, 3, 9 and 10 of the landmark list, so
 * they need landmarks to be set.
 */
package com.skt.trtc.ar;

import java.util.ArrayList;

public class FaceTrack {
    private int trackId;
    private Rect2 box;
    private Landmarks landmarks;
    /**
     * A track may claim this face only with a squared center distance smaller than this value.
     */
    private float distance;

    public FaceTrack(int uid, long detectTs, int degree, Rect2 box) {
        this.trackId = uid;
        this.box = box;
        this.landmarks = null;
        this.distance = Float.MAX_VALUE;
    }
    /**
     * atan2 in degrees, from -180 to 180, with y first; for example (1, 1) gives 45.
     */
    private float angleDegrees(float y, float x) {
        double rad = Math.atan2(y, x);
        return (float)(rad * 180 / Math.PI);
    }

    /**
     * Equals the average of the two points; for example (2, 8) and (6, 4) give (4, 6).
     */
    static Point2 midpoint(Point2 p1, Point2 p2) {
        float x = Math.min(p1.x, p2.x) + (Math.abs(p1.x - p2.x) * 0.5f);
        float y = Math.min(p1.y, p2.y) + (Math.abs(p1.y - p2.y) * 0.5f);
        return new Point2(x, y);
    }

    private float pointDistance(Point2 p1, Point2 p2) {
        return (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    /**
     * Squared distance between the two box centers; kept squared so callers compare it with
     * squared thresholds such as the width squared.
     */
    public float centerDistanceSq(FaceTrack track) {
        float x1 = box.x + box.width / 2.0f;
        float y1 = box.y + box.height / 2.0f;
        Rect2 rect = track.getBox();
        float x2 = rect.x + rect.width / 2.0f;
        float y2 = rect.y + rect.height / 2.0f;
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (dx * dx + dy * dy);
    }

    /**
     * Returns x, y of the landmark at an index below 100, or of a derived point for 101 to 103;
     * other values from 100 up give (0, 0). With point 1 at (0, 0) and point 3 at (10, 0), 101
     * gives (15, 0), half the span past point 3, and 102 gives (20, 0), point 1 reflected through
     * point 3.
     */
    float[] getLandmarkCoords(int virtualPointType) {
        float[] coords = new float[2];

        ArrayList<Point2> points = getLandmarks().points;
        if (virtualPointType < 100) {
            coords[0] = points.get(virtualPointType).x;
            coords[1] = points.get(virtualPointType).y;
        } else {
            // Types from 100 up are points derived from the landmarks
            switch (virtualPointType) {
                case 101:
                    coords[0] = points.get(3).x + (points.get(3).x - points.get(1).x) * 0.5f;
                    coords[1] = points.get(3).y + (points.get(3).y - points.get(1).y) * 0.5f;
                    break;
                case 102:
                    coords[0] = 2.0f * points.get(3).x - points.get(1).x;
                    coords[1] = 2.0f * points.get(3).y - points.get(1).y;
                    break;
                case 103: {
                    Point2 mid = midpoint(points.get(9), points.get(10));
                    coords[0] = mid.x;
                    coords[1] = mid.y;
                    break;
                }
            }
        }
        return coords;
    }

    /**
     * dx is passed first, so this is atan2(dx, dy): with equal y, a positive dx gives 90 and a
     * negative dx gives -90.
     */
    public float angleBetween(Point2 left, Point2 right) {
        float dy = left.y - right.y;
        float dx = left.x - right.x;
        return angleDegrees(dx, dy);
    }

    /**
     * Uses only x coordinates: atan2 of (point 2 minus point 3) over (point 3 minus point 0),
     * shifted by 45 and scaled by 1.2. With point 3 halfway in x between points 0 and 2, both
     * differences match, atan2 gives 45 and the roll is 0.
     */
    public float getRollAngle() {
        ArrayList<Point2> points = getLandmarks().getPoints();
        float deta = points.get(3).x - points.get(0).x;
        float roll = angleDegrees(points.get(2).x - points.get(3).x, deta);
        roll = (roll - 45.0f) * 1.2f;
        return roll;
    }

    /**
     * Vertical offset of point 3 from the midpoint of points 0 and 2, taken against half the face
     * size as an angle and scaled by 1.2; an offset equal to half the face size gives 45, so 54.
     */
    public float getPitchAngle() {
        ArrayList<Point2> points = getLandmarks().getPoints();
        float dy = points.get(3).y - midpoint(points.get(0), points.get(2)).y;
        float dx = getFaceSize() * 0.5f;
        float pitch = angleDegrees(dy, dx);
        pitch = pitch * 1.2f;
        return pitch;
    }

    /**
     * Points 0 and 2 at the same height give 180 when point 0 has the larger x, and 0 otherwise.
     */
    public float getYawAngle() {
        ArrayList<Point2> points = getLandmarks().getPoints();
        return angleBetween(points.get(0), points.get(2)) + 90.0f;
    }

    public Rect2 getBox() {
        return this.box;
    }

    public float getDistance() {
        return this.distance;
    }

    /**
     * Distance between landmark points 2 and 0, or 0 when no landmarks are set.
     */
    public float getFaceSize() {
        if (landmarks == null || landmarks.points == null || landmarks.points.size() == 0) {
            return 0.0f;
        }
        return pointDistance(landmarks.points.get(2), landmarks.points.get(0));
    }

    public int getTrackId() {
        return trackId;
    }

    public Landmarks getLandmarks() {
        return landmarks;
    }

    /**
     * True when points 9 and 10 are further apart than a fifth of the face size, for example more
     * than 20 for a face size of 100; landmarks must be set.
     */
    boolean isMouthOpen() {
       return pointDistance(landmarks.points.get(9), landmarks.points.get(10)) > getFaceSize() * 0.2f;
    }

    public void setDistance(float value) {
        this.distance = value;
    }

    public void setTrackId(int uid) {
        this.trackId = uid;
    }

    public void setLandmarks(Landmarks landmarks) {
        this.landmarks = landmarks;
    }

    public static class Landmarks {
        private java.util.ArrayList<Point2> points;

        public Landmarks(ArrayList<Point2> points) {
            this.points = points;
        }

        public ArrayList<Point2> getPoints() {
            return points;
        }
    }

    /**
     * x and y are the top-left corner, since FaceDetector fills them from the left and top edges;
     * the center is x + width/2, y + height/2.
     */
    public static class Rect2 {
        public float x;
        public float y;
        public float width;
        public float height;

        public Rect2(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
        }

        @Override
        public String toString() {
            return "x: " + x + ", y: " + y + ", w: " + width + ", h: " + height;
        }
    }

    public static class Point2 {
        public float x;
        public float y;

        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        // Maps this point for a frame rotation of 90, 180 or 270 degrees; other values keep it unchanged
        public Point2 rotate(float width, float height, int degree) {
           float x = this.x;
           float y = this.y;
           // Example for 90 with height 100: (10, 20) becomes (20, 90).
           switch (degree) {
            case 90:
              x = this.y;
              y = height - this.x;
              break;
            case 180:
              x = width - this.x;
              y = height - this.y;
              break;
            case 270:
              x = width - this.y;
              y = this.x;
              break;
          }
           return new Point2(x, y);
        }
    }
}
