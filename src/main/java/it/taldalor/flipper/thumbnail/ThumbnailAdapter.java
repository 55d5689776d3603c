/*
 * Both setters refresh every item, so a page change redraws the whole list to move the selection
 * mark. Subclasses also supply onCreateViewHolder.
 */
package it.taldalor.flipper.thumbnail;

import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;

/** One thumbnail per page of the timone; the app draws each one in bindThumbnail. */
public abstract class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Timone timone;
    protected int currentPage;
    IThumbnailEvents events;

    public void setTimone(Timone timone) {
        this.timone = timone;
        notifyDataSetChanged();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return timone == null ? 0 : timone.getPages().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView binds only while getItemCount is above zero, so timone is set here.
        Page page = timone.getPages().get(position);
        holder.itemView.setSelected(position == currentPage);
        holder.itemView.setOnClickListener(v -> {
            // events is read at click time, and the position is looked up then too, because items
            // may have shifted since binding.
            if (events != null) events.onThumbnailClick(page, holder.getAdapterPosition());
        });
        bindThumbnail(holder, page);
    }

    protected abstract void bindThumbnail(RecyclerView.ViewHolder holder, Page page);
}
