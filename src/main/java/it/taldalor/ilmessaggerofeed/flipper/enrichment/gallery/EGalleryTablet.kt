package it.taldalor.ilmessaggerofeed.flipper.enrichment.gallery

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The gallery on a large screen: its images in a grid of three columns. */
class EGalleryTablet : EGalleryOldSfogliatore() {
    override fun showImages(list: RecyclerView) {
        list.layoutManager = GridLayoutManager(this, 3)
    }

    override fun imageLayoutParams() = RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.widthPixels / 3))
}
