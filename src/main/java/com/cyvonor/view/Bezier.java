/*
 * Models a cubic Bezier segment through four TimedPoint positions: point evaluates one axis at
 * parameter t, and length estimates arc length by summing straight chords between sampled points
 * on the curve.
 */
package com.cyvonor.view;

public class Bezier {

    public TimedPoint startPoint;
    public TimedPoint control1, control2;
    public TimedPoint endPoint;

    public Bezier(TimedPoint startPoint, TimedPoint control1, TimedPoint control2,TimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    public float length() {
        // Eleven samples at t = 0, 0.1, ..., 1.0 give ten chords; since a chord is never longer
        // than its arc, the result slightly underestimates sharply curved segments.
        int steps = 10;
        float length = 0;
        double lastX = 0;
        double lastY = 0;

        for (int i = 0; i <= steps; i ++) {
            float t = (float) i / steps;
            double cx = point(t, startPoint.x, control1.x, control2.x, endPoint.x);
            double cy = point(t, startPoint.y, control1.y, control2.y, endPoint.y);
            // The first sample only seeds lastX and lastY, so their zero starting values never
            // enter the sum.
            if (i > 0) {
                double xdiff = cx - lastX;
                double ydiff = cy - lastY;
                // accumulated as a float, keeping fractional chord lengths
                length += Math.sqrt(xdiff * xdiff + ydiff * ydiff);

            }
            lastX = cx;
            lastY = cy;
        }
        return length;
    }

    /**
     * Cubic Bernstein form for one coordinate: for example t = 0.5 with start 0, c1 0, c2 4, end 8
     * gives 0 + 0 + 1.5 + 1 = 2.5.
     */
    public double point(float t, float start, float c1, float c2, float end) {
        return start * (1.0 - t) * (1.0 - t) * (1.0 - t)
                + 3.0 * c1 * (1.0 - t) * (1.0 - t) * t
                + 3.0 * c2 * (1.0 - t) * t * t
                + end * t * t * t;
    }
}
