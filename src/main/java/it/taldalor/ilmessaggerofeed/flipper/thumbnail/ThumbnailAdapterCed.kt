/*
 * Supplies the thumbnail cells for the base ThumbnailAdapter. onCreateViewHolder inflates
 * item_thumbnail, and bindThumbnail fills one cell from a Page by decoding its image file from the
 * issue folder and showing its pgnum.
 */
package it.taldalor.ilmessaggerofeed.flipper.thumbnail

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.taldalor.flipper.models.Page
import it.taldalor.flipper.thumbnail.ThumbnailAdapter
import it.taldalor.ilmessaggerofeed.R

/** Page thumbnails from the issue folder, with their page number. */
class ThumbnailAdapterCed : ThumbnailAdapter() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_thumbnail, parent, false)) {}

    override fun bindThumbnail(holder: RecyclerView.ViewHolder, page: Page) {
        // page.thumb is appended to the folder path as is, so the folder path has to end with a
        // separator for the file to resolve.
        val path = timone.getPathFolderTimone(holder.itemView.context) + page.thumb
        // The file is decoded synchronously during binding; a missing or unreadable file gives a
        // null bitmap and an empty image.
        holder.itemView.findViewById<ImageView>(R.id.thumbnail_image).setImageBitmap(BitmapFactory.decodeFile(path))
        holder.itemView.findViewById<TextView>(R.id.thumbnail_page).text = page.pgnum
    }
}
