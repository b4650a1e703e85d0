/* Stand-in for the detail page's header adapter: its item holds the animated product view. */
package p5;

import androidx.recyclerview.widget.RecyclerView;

import io.github.libxposed.standin.Framework;

public class i extends RecyclerView.Adapter {
    public int bound;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Framework.invoke(i.class, this, "onBindViewHolder", () -> bound++, holder, position);
    }
}
