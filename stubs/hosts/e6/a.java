/* Stand-in for the earphone app's device-list model: f() turns the store's devices into rows. */
package e6;

import com.meizu.earphone.audiodo.model.AudioDevice;
import com.meizu.earphone.audiodo.mzbluetooth.MzBluetoothWrapper;

import io.github.libxposed.standin.Framework;

import java.util.ArrayList;
import java.util.List;

public class a {
    private final h5.b store;
    public List<Row> c = new ArrayList<>();

    public a(h5.b store) {
        this.store = store;
    }

    public void f() {
        Framework.invoke(a.class, this, "f", () -> {
            List<Row> rows = new ArrayList<>();
            for (AudioDevice device : store.c()) {
                device.l = MzBluetoothWrapper.getInstance().states.getOrDefault(device.a, 0);
                rows.add(new Row(device));
            }
            c = rows;
            return null;
        });
    }

    public static final class Row {
        public final AudioDevice b;

        Row(AudioDevice device) {
            this.b = device;
        }
    }
}
