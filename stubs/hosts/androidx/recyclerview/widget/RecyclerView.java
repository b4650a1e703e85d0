/* Stand-in for androidx's RecyclerView: a list view with an adapter and view holders. */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RecyclerView extends FrameLayout {
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public abstract static class Adapter {
        public int refreshes;

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        /**
         * Here this only counts calls; in androidx it tells the adapter's observers, so the list
         * rebinds its rows.
         */
        public void notifyDataSetChanged() {
            refreshes++;
        }
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
