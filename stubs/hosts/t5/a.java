/* Stand-in for the earphone app's battery row: case, left and right cells; built through the framework. */
package t5;

import io.github.libxposed.standin.Framework;

public class a {
    public k5.b d;
    public k5.b e;
    public k5.b f;

    public a(k5.b box, k5.b left, k5.b right) {
        Framework.construct(a.class, this, () -> {
            d = box;
            e = left;
            f = right;
            return null;
        }, box, left, right);
    }
}
