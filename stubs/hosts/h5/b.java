/* Stand-in for the earphone app's device store: the devices it knows, rebuilt through c(). */
package h5;

import com.meizu.earphone.audiodo.model.AudioDevice;

import io.github.libxposed.standin.Framework;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class b {
    public final List<AudioDevice> known = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public Set<AudioDevice> c() {
        return (Set<AudioDevice>) Framework.invoke(b.class, this, "c", () -> new LinkedHashSet<>(known));
    }
}
