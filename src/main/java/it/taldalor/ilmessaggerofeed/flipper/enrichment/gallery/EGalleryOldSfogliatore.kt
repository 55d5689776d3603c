/*
 * Shows the Enrichment passed in the "enrichment" extra: its title in a TextView and its images in
 * a RecyclerView. Each image URL is loaded by Picasso into a plain ImageView built in code.
 * onCreate sets the title, then calls showImages to choose the layout before attaching the
 * adapter. Subclasses override showImages and imageLayoutParams to change the arrangement, as
 * EGalleryTablet does with a three-column grid.
 */
package it.taldalor.ilmessaggerofeed.flipper.enrichment.gallery

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import it.taldalor.flipper.models.enrichments.Enrichment
import it.taldalor.ilmessaggerofeed.R

/** The images of a page's gallery, one screen each. */
open class EGalleryOldSfogliatore : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enrichment_gallery)
        // The cast throws if the extra is absent or of another type, so every caller must put an
        // Enrichment under "enrichment".
        val enrichment = intent.getSerializableExtra("enrichment") as Enrichment
        findViewById<TextView>(R.id.enrichment_title).text = enrichment.title
        val list = findViewById<RecyclerView>(R.id.enrichment_images)
        // Called before the adapter is attached, so the layout manager is already in place when
        // items are laid out.
        showImages(list)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = enrichment.images.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val image = ImageView(parent.context)
                // Item size comes from the overridable hook: in the base class each item fills the
                // list, in a subclass it fills a grid cell.
                image.layoutParams = imageLayoutParams()
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                return object : RecyclerView.ViewHolder(image) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
                Picasso.get().load(enrichment.images[position]).into(holder.itemView as ImageView)
        }
    }

    protected open fun showImages(list: RecyclerView) {
        list.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // PagerSnapHelper settles each fling on a single item, and with MATCH_PARENT items that
        // gives one image per screen.
        PagerSnapHelper().attachToRecyclerView(list)
    }

    protected open fun imageLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}
