package it.taldalor.ilmessaggerofeed.flipper

/**
 * An issue article as the reader tracks it; articleRef and wordCount come from the issue database afterwards.
 */
data class FavoriteArticle(
    val ID: Int,
    val pathDB: String,
    val newspaper: String,
    val newspaper_description: String,
    val edition: String,
    val edition_description: String,
    val issue: String,
    val issue_description: String,
    val version: String,
    val page_number: Int,
    val article_id: Int,
    val headline: String,
    val subhead: String,
    val subheading: String,
    val signature: String,
    val pathImage: String,
    val section: String,
    val isRead: Boolean,
    val text: String
) {
    var articleRef: String? = null
    var wordCount: Int = 0
}
