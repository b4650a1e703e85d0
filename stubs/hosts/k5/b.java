/* Stand-in for the earphone app's battery cell: label, level and charging flag. */
package k5;

public class b {
    public final String a;
    public final float b;
    public final boolean c;

    public b(String label, float level, boolean charging) {
        this.a = label;
        this.b = level;
        this.c = charging;
    }
}
