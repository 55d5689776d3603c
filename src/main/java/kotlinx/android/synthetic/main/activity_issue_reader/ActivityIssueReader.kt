/*
 * Extension properties on Activity that look up the issue reader's views by id. Nothing is cached:
 * each read calls findViewById again, and the property's declared type sets the view class the
 * caller gets.
 */
package kotlinx.android.synthetic.main.activity_issue_reader

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import it.taldalor.flipper.pager.FlipperViewPager
import it.taldalor.ilmessaggerofeed.R

// The views of layout activity_issue_reader, as the Kotlin Android Extensions plugin would give them.
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.thumbnails_recyclerview: RecyclerView get() = findViewById(R.id.thumbnails_recyclerview)
val Activity.sections_recyclerview: RecyclerView get() = findViewById(R.id.sections_recyclerview)
/**
 * If the view under this id is of another class, reading the property throws ClassCastException.
 */
val Activity.pager_flipper: FlipperViewPager get() = findViewById(R.id.pager_flipper)
/**
 * Typed as plain View, so callers get only View methods unless they cast.
 */
val Activity.progress_bar_download: View get() = findViewById(R.id.progress_bar_download)
val Activity.download_progress: ProgressBar get() = findViewById(R.id.download_progress)
val Activity.download_text: TextView get() = findViewById(R.id.download_text)
val Activity.start_loader: View get() = findViewById(R.id.start_loader)
val Activity.loader_imageview: ImageView get() = findViewById(R.id.loader_imageview)
val Activity.text_flipper: TextView get() = findViewById(R.id.text_flipper)
