/*
 * Article screen that fills its views from the Favorite passed in the intent and lets the user add
 * it to or remove it from the favourites archive. setHtml renders each text field as HTML and
 * hides its view when empty. The same FavoriteUtilities copy is used to check, insert and delete,
 * and a local flag follows the database result so the button text matches the archive.
 */
package it.taldalor.ilmessaggerofeed.flipper.article

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import it.taldalor.flipper.models.Favorite
import it.taldalor.hydra.ConfigurationDB
import it.taldalor.hydra.model.FavoriteUtilities
import it.taldalor.ilmessaggerofeed.R

/** Shows one article of an issue, with a toggle that keeps it among the favourites. */
class ArticleSmartphone : ArticleActivity() {

    companion object {
        const val ARG_FAVORITE = "favorite"
        /**
         * Repeats the base class names so callers can use them through this class.
         */
        const val ARGS_NEWSPAPER = ArticleActivity.ARGS_NEWSPAPER
        const val ARGS_EDITION = ArticleActivity.ARGS_EDITION
        const val ARGS_ISSUE = ArticleActivity.ARGS_ISSUE
        const val ARGS_PAGE = "page"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_smartphone)
        // The extra must be present and a Favorite, or the cast fails.
        val favorite = intent.getSerializableExtra(ARG_FAVORITE) as Favorite
        // A page number of 0 or less falls back to the page extra, which defaults to 0.
        val page = if (favorite.page_number > 0) favorite.page_number else intent.getIntExtra(ARGS_PAGE, 0)
        findViewById<TextView>(R.id.article_page).text = getString(R.string.reader_page, page)
        setHtml(R.id.article_section, favorite.section)
        setHtml(R.id.article_headline, favorite.headline)
        // Null parts are dropped before joining; both null give an empty string and the view is
        // hidden.
        setHtml(R.id.article_subhead, listOfNotNull(favorite.subhead, favorite.subheading).joinToString("<br/>"))
        setHtml(R.id.article_text, favorite.text)
        setHtml(R.id.article_signature, favorite.signature)
        // No path, or a file that cannot be decoded, gives a null bitmap and a hidden image.
        val image = favorite.pathImage?.let { BitmapFactory.decodeFile(it) }
        val imageView = findViewById<ImageView>(R.id.article_image)
        imageView.setImageBitmap(image)
        imageView.visibility = if (image == null) View.GONE else View.VISIBLE

        val db = ConfigurationDB(this)
        val stored = toFavoriteUtilities(favorite)
        val button = findViewById<Button>(R.id.article_favorite)
        var saved = db.isFavoriteInArchive(stored)
        button.setText(if (saved) R.string.reader_favorite_remove else R.string.reader_favorite_add)
        button.setOnClickListener {
            // Deleting sets saved to false only when the delete succeeds; adding sets it to the
            // insert result, so a failed call leaves the button unchanged.
            saved = if (saved) !db.deleteFavorite(stored) else db.insertFavorite(stored)
            button.setText(if (saved) R.string.reader_favorite_remove else R.string.reader_favorite_add)
        }
    }

    private fun setHtml(id: Int, html: String?) {
        val view = findViewById<TextView>(id)
        view.text = HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
        // Visibility is judged on the raw HTML, not on the rendered text.
        view.visibility = if (html.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun toFavoriteUtilities(f: Favorite) = FavoriteUtilities().also {
        // The archive keeps the article id as a string.
        it.article_id = f.article_id.toString()
        it.newspaper = f.newspaper
        it.newspaper_description = f.newspaper_description
        it.edition = f.edition
        it.edition_description = f.edition_description
        it.issue = f.issue
        it.issue_description = f.issue_description
        it.version = f.version
        it.headline = f.headline
        it.subhead = f.subhead
        it.subheading = f.subheading
        it.text = f.text
        it.signature = f.signature
        it.pathImage = f.pathImage
        it.sectionDescription = f.section
        it.page_number = f.page_number
    }
}
