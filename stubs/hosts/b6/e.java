/* Stand-in for the device-list adapter: a row shows the device's name and the app's own status text. */
package b6;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.earphone.R;
import com.meizu.earphone.audiodo.model.AudioDevice;

import io.github.libxposed.standin.Framework;

import java.util.List;

public class e extends RecyclerView.Adapter {
    private final List<AudioDevice> devices;

    public e(List<AudioDevice> devices) {
        this.devices = devices;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Framework.invoke(e.class, this, "onBindViewHolder", () -> {
            AudioDevice device = devices.get(position);
            ((TextView) holder.itemView.findViewById(R.id.dl_device_item_title)).setText(device.d);
            ((TextView) holder.itemView.findViewById(R.id.dl_device_item_connect_status))
                    .setText(device.l == 2 ? "Connected" : "Not connected");
            return null;
        }, holder, position);
    }
}
