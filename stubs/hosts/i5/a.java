/* Stand-in for the earphone app's feature codes. */
package i5;

public final class a {
    public static final int a = 1;
    public static final int g = 7;
    public static final int j = 10;
    public static final int k = 11;
    public static final int n = 14;

    private a() {
    }
}
