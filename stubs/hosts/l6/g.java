/* Stand-in for the scan-results event. */
package l6;

import java.util.List;

public class g {
    public final List<?> a;

    public g(List<?> results) {
        this.a = results;
    }
}
