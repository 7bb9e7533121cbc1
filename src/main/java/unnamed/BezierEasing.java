package unnamed;

/**
 * The easing curves of the animations: cubic Beziers from (0,0) to (1,1)
 * whose two inner control points P1 and P2 are written "x1,y1,x2,y2" like
 * CSS cubic-bezier(). A curve is chosen by the style code of its timing
 * function keyword (the upper-case name's String.hashCode() & 0xFFF, as for
 * every style keyword): LINEAR, EASE, EASE-IN, EASE-OUT, EASE-IN-OUT, and
 * CUSTOM, the curve of the setting "animationP1P2" (Config 116).
 */
public final class BezierEasing {

    public static final int LINEAR = 805;
    public static final int EASE = 3054;
    public static final int EASE_IN = 1892;
    public static final int EASE_OUT = 3279;
    public static final int EASE_IN_OUT = 3397;
    public static final int CUSTOM = 3953;

    private static BezierEasing instance;

    private final float[] ease = coefficients(0.25f, 0.1f, 0.25f, 1f);
    private final float[] easeIn = coefficients(0.42f, 0f, 1f, 1f);
    private final float[] easeOut = coefficients(0f, 0f, 0.58f, 1f);
    private final float[] easeInOut = coefficients(0.42f, 0f, 0.58f, 1f);

    /** The custom curve; CSS "ease" until one is configured. */
    private float[] custom = ease;

    private BezierEasing() {
        setCustomCurve(Config.getValue(116));
    }

    public static final synchronized BezierEasing getInstance() {
        if (instance == null) {
            instance = new BezierEasing();
        }
        return instance;
    }

    /**
     * Sets the custom curve from "x1,y1,x2,y2" (commas or spaces between
     * the numbers). A value that cannot be read leaves the curve unchanged.
     */
    public final synchronized void setCustomCurve(String points) {
        if (points == null) {
            return;
        }
        float[] p = new float[4];
        int count = 0;
        int len = points.length();
        int i = 0;
        try {
            while (i < len) {
                char ch = points.charAt(i);
                if (ch == ',' || ch == ' ' || ch == '\t') {
                    i++;
                    continue;
                }
                int start = i;
                while (i < len && (ch = points.charAt(i)) != ',' && ch != ' ' && ch != '\t') {
                    i++;
                }
                if (count == 4) {
                    return;
                }
                p[count++] = Float.parseFloat(points.substring(start, i));
            }
        } catch (NumberFormatException e) {
            return;
        }
        if (count != 4 || p[0] < 0f || p[0] > 1f || p[2] < 0f || p[2] > 1f) {
            return;
        }
        custom = coefficients(p[0], p[1], p[2], p[3]);
    }

    /**
     * Polynomial coefficients {ax, bx, cx, ay, by, cy} of x(s) and y(s).
     */
    private static float[] coefficients(float x1, float y1, float x2, float y2) {
        float cx = 3f * x1;
        float bx = 3f * (x2 - x1) - cx;
        float cy = 3f * y1;
        float by = 3f * (y2 - y1) - cy;
        return new float[] { 1f - cx - bx, bx, cx, 1f - cy - by, by, cy };
    }

    /**
     * Maps the elapsed fraction t (0..1) of an animation to its progress on
     * the curve with the given timing-function code; an unknown code is linear.
     */
    public final float ease(int code, float t) {
        float[] curve;
        switch (code) {
            case EASE:
                curve = ease;
                break;
            case EASE_IN:
                curve = easeIn;
                break;
            case EASE_OUT:
                curve = easeOut;
                break;
            case EASE_IN_OUT:
                curve = easeInOut;
                break;
            case CUSTOM:
                synchronized (this) {
                    curve = custom;
                }
                break;
            default:
                curve = null;
        }
        if (t <= 0f) {
            return 0f;
        }
        if (t >= 1f) {
            return 1f;
        }
        return curve == null ? t : solve(curve, t);
    }

    private static float solve(float[] c, float t) {
        // solve x(s) = t: Newton steps, then bisection if they do not converge
        float s = t;
        for (int i = 0; i < 8; i++) {
            float err = ((c[0] * s + c[1]) * s + c[2]) * s - t;
            if (Math.abs(err) < 1e-5f) {
                return ((c[3] * s + c[4]) * s + c[5]) * s;
            }
            float slope = (3f * c[0] * s + 2f * c[1]) * s + c[2];
            if (Math.abs(slope) < 1e-6f) {
                break;
            }
            s -= err / slope;
        }
        float lo = 0f;
        float hi = 1f;
        s = t;
        for (int i = 0; i < 32; i++) {
            float x = ((c[0] * s + c[1]) * s + c[2]) * s;
            if (Math.abs(x - t) < 1e-5f) {
                break;
            }
            if (x < t) {
                lo = s;
            } else {
                hi = s;
            }
            s = (lo + hi) / 2f;
        }
        return ((c[3] * s + c[4]) * s + c[5]) * s;
    }
}
