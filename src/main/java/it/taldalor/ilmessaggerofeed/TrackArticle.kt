package it.taldalor.ilmessaggerofeed

/** An article in view in a reading event; Gson turns its fields into the JSON keys. */
data class TrackArticle(
    val headline: String,
    val articleId: Int,
    val signature: String,
    val wordCount: Int,
    val percentageInView: Int
)
