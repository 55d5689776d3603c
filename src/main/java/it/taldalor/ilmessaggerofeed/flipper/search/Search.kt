/*
 * Opens the SQLite database of one downloaded issue, located through the timone.json in
 * files/issues/<newspaper>/<issue>/<edition>, and lists the articles that match a text query.
 * search fills two parallel collections in the same row order: pages and the list adapter. The
 * position of a tapped row therefore selects its page number for the result. Each search opens and
 * closes the database on the calling thread.
 */
package it.taldalor.ilmessaggerofeed.flipper.search

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import it.taldalor.flipper.models.Timone
import it.taldalor.ilmessaggerofeed.R
import it.taldalor.ilmessaggerofeed.flipper.article.ArticleActivity
import it.taldalor.utility.FileUtilities
import java.io.File

/** Searches the articles of a downloaded issue; choosing one returns its 1-based page as "PAGE". */
class Search : AppCompatActivity() {

    /**
     * Holds the page of each listed row, index for index with the adapter's entries; both are
     * cleared together at the start of each search.
     */
    private val pages = ArrayList<Int>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var pathDB: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val folder = File(filesDir, "issues/" + intent.getStringExtra(ArticleActivity.ARGS_NEWSPAPER) + "/" +
                intent.getStringExtra(ArticleActivity.ARGS_ISSUE) + "/" + intent.getStringExtra(ArticleActivity.ARGS_EDITION))
        // Only the database path is kept; the database itself is opened read-only for each search.
        pathDB = Timone.parse(FileUtilities.readFromFile(File(folder, "timone.json"))).getPathSQLite(this)

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val list = findViewById<ListView>(R.id.search_results)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("PAGE", pages[position]))
            finish()
        }
        val input = findViewById<EditText>(R.id.search_text)
        // Any editor action, such as the keyboard's search or done key, runs the query and
        // consumes the event.
        input.setOnEditorActionListener { _, _, _ -> search(input.text.toString()); true }
        findViewById<View>(R.id.search_button).setOnClickListener { search(input.text.toString()) }
    }

    /** Articles with any element containing query, by page, listed by headline. */
    private fun search(query: String) {
        // Clearing comes first, so a blank query leaves an empty list with the empty-state label
        // hidden.
        pages.clear()
        adapter.clear()
        findViewById<TextView>(R.id.search_empty).visibility = View.GONE
        if (query.isBlank()) return
        val db = SQLiteDatabase.openDatabase(pathDB, null, SQLiteDatabase.OPEN_READONLY)
        // The inner select finds articles in which any element matches. The join then gives one
        // row per headline element of each such article. Rows come ordered by page, then by
        // article id.
        val c = db.rawQuery("SELECT a.page, h.content FROM article a JOIN element h ON h.article_id = a.id AND h.kind = 'headline' " +
                "WHERE a.id IN (SELECT article_id FROM element WHERE content LIKE ?) ORDER BY a.page, a.id", arrayOf("%${query.trim()}%"))
        while (c.moveToNext()) {
            pages.add(c.getInt(0))
            adapter.add(getString(R.string.reader_search_result, c.getInt(0),
                HtmlCompat.fromHtml(c.getString(1), HtmlCompat.FROM_HTML_MODE_COMPACT).toString()))
        }
        c.close()
        db.close()
        findViewById<TextView>(R.id.search_empty).visibility = if (pages.isEmpty()) View.VISIBLE else View.GONE
    }
}
