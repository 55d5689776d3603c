/*
 * Drives two RecyclerViews with one layout direction: the page thumbnails through the given
 * ThumbnailAdapter, and the section titles through an inner adapter. Both lists start hidden.
 * toggleThumbnail either hides them, or shows them with the current page selected and scrolled
 * into view. The visibility callback fires only on a real change. setTimone feeds both adapters,
 * and onDestroy detaches the events and the adapters.
 */
package it.taldalor.flipper.thumbnail;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.flipper.models.Section;
import it.taldalor.flipper.models.Timone;

/** The strip of page thumbnails and the list of sections, shown and hidden together. */
public class ThumbnailContainer {
    private final RecyclerView thumbnails;
    private final RecyclerView sections;
    private final ThumbnailAdapter adapter;
    private final SectionAdapter sectionAdapter = new SectionAdapter();
    private IThumbnailEvents events;
    private Timone timone;
    private boolean open;

    /** vertical lays both lists out top to bottom, otherwise side by side. */
    public ThumbnailContainer(Activity activity, RecyclerView thumbnails, RecyclerView sections, boolean vertical, ThumbnailAdapter adapter) {
        this.thumbnails = thumbnails;
        this.sections = sections;
        this.adapter = adapter;
        int orientation = vertical ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL;
        thumbnails.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        sections.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        thumbnails.setAdapter(adapter);
        sections.setAdapter(sectionAdapter);
        // This runs while events is still null and open is already false, so no callback fires at
        // construction.
        setVisible(false);
    }

    public void setThumbnailEvents(IThumbnailEvents events) {
        this.events = events;
        // The same events also reach the thumbnail adapter, which reads them at click time.
        adapter.events = events;
    }

    public void setTimone(Timone timone) {
        this.timone = timone;
        adapter.setTimone(timone);
        // SectionAdapter reads timone from this class, so it only needs a refresh.
        sectionAdapter.notifyDataSetChanged();
    }

    public boolean isOpen() {
        return open;
    }

    public void toggleThumbnail(int realPosition) {
        if (open) hideThumbnail();
        else {
            setVisible(true);
            setCurrentPage(realPosition);
            scrollToPosition(realPosition);
        }
    }

    public void hideThumbnail() {
        setVisible(false);
    }

    private void setVisible(boolean visible) {
        boolean changed = open != visible;
        open = visible;
        thumbnails.setVisibility(visible ? View.VISIBLE : View.GONE);
        sections.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Calling hideThumbnail while already hidden fires no callback.
        if (changed && events != null) events.onThumbnailsVisibilityChanged(visible);
    }

    public void setCurrentPage(int realPosition) {
        adapter.setCurrentPage(realPosition);
    }

    public void scrollToPosition(int realPosition) {
        thumbnails.scrollToPosition(realPosition);
    }

    public void onDestroy() {
        // Clearing events here and in the adapter means a click after destroy reaches no one.
        setThumbnailEvents(null);
        thumbnails.setAdapter(null);
        sections.setAdapter(null);
    }

    private class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return timone == null ? 0 : timone.getSections().size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            // Padding is 12 dp across and 6 dp up and down; at density 2 that is 24 px and 12 px.
            int pad = Math.round(12 * parent.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad / 2, pad, pad / 2);
            text.setTextColor(Color.WHITE);
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Section section = timone.getSections().get(position);
            ((TextView) holder.itemView).setText(section.title);
            holder.itemView.setOnClickListener(v -> {
                if (events != null) events.onSectionClick(section, holder.getAdapterPosition());
            });
        }
    }
}
