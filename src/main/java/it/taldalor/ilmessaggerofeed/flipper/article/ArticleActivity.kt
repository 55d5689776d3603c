package it.taldalor.ilmessaggerofeed.flipper.article

import androidx.appcompat.app.AppCompatActivity

/** Base of the issue's article screens and the names of the extras they share. */
abstract class ArticleActivity : AppCompatActivity() {
    companion object {
        const val ARGS_NEWSPAPER = "newspaper"
        const val ARGS_EDITION = "edition"
        const val ARGS_ISSUE = "issue"
    }
}
