/* Stand-in for the scan page's adapter: a row's icon shows the app's own case picture. */
package j6;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.earphone.R;

import io.github.libxposed.standin.Framework;

public class e extends RecyclerView.Adapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Framework.invoke(e.class, this, "onBindViewHolder", () -> {
            ((ImageView) holder.itemView).setImageResource(R.drawable.dc_earphone_box);
            return null;
        }, holder, position);
    }
}
