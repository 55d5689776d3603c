/*
 * Runs single-value queries for an article against a SQLite file. Each call opens the database,
 * binds the article id as a parameter, then closes it. It returns an empty string when no row
 * matches.
 */
package it.taldalor.ilmessaggerofeed.flipper.utils

import android.database.sqlite.SQLiteDatabase

object SQLiteHelper {

    fun getArticleReference(
        pathDB: String?, articleId: String
    ): String {
        var articleRef = ""
        // A null path throws here. A missing file is created empty rather than failing to open.
        val db = SQLiteDatabase.openDatabase(
            pathDB!!, null, SQLiteDatabase.CREATE_IF_NECESSARY
        )
        val cursor = db.rawQuery(
            "select article_ref from article where id = ?;",
            arrayOf(articleId)
        )
        if (cursor.moveToFirst()) {
            val articleRefIndex =
                cursor.getColumnIndex("article_ref")
            articleRef = cursor.getString(articleRefIndex)
        }
        cursor.close()
        db.close()

        return articleRef
    }

    /**
     * Returns the summed character length of the article's element contents, as text.
     */
    fun getWordCount(pathDB: String?, articleId: String): String {
        var wordCount = ""
        val db = SQLiteDatabase.openDatabase(pathDB!!, null, SQLiteDatabase.CREATE_IF_NECESSARY)
        val cursor = db.rawQuery(
            "SELECT sum(length(element.content)) as count FROM element WHERE article_id = ?",
            arrayOf(
                articleId
            )
        )
        if (cursor.moveToFirst()) {
            // The aggregate query yields one row, so the loop keeps that single value.
            do {
                wordCount = cursor.getInt(0).toString()
            } while (cursor.moveToNext())
        }

        db.close()
        cursor.close()
        return wordCount
    }

}
