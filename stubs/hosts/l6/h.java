/* Stand-in for the scan page's controller: the pending results, replaced by each results event. */
package l6;

import java.util.ArrayList;
import java.util.List;

public class h {
    private List<Object> results = new ArrayList<>();
    public final List<g> events = new ArrayList<>();

    public List<Object> f() {
        return results;
    }

    @SuppressWarnings("unchecked")
    public void e(g event) {
        events.add(event);
        results = new ArrayList<>((List<Object>) event.a);
    }
}
