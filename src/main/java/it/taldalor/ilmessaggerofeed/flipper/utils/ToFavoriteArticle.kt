/*
 * Builds a FavoriteArticle from a stored Favorite, optionally overlaid with a Timone. Only the
 * newspaper, edition and issue codes and their descriptions may come from the Timone. Every other
 * field is copied from the favorite.
 */
package it.taldalor.ilmessaggerofeed.flipper.utils

import it.taldalor.flipper.models.Favorite
import it.taldalor.flipper.models.Timone
import it.taldalor.ilmessaggerofeed.flipper.FavoriteArticle

fun toFavoriteArticle(favorite: Favorite, timone: Timone? = null): FavoriteArticle {
    // Each of these six fields prefers the Timone value and falls back to the favorite's. For
    // example, a null timone.edition with favorite.edition "X" gives "X". A null timone makes
    // every one fall back.
    val newspaper: String? = timone?.newspaper ?: favorite.newspaper
    val newspaperDescription: String? =
        timone?.newspaperDescription ?: favorite.newspaper_description
    val edition: String? = timone?.edition ?: favorite.edition
    val editionDescription: String? = timone?.editionDescription ?: favorite.edition_description
    val issue: String? = timone?.issue ?: favorite.issue
    val issueDescription: String? = timone?.issueDescription ?: favorite.issue_description

    // Each nullable string becomes "" here, so none of the String fields passed below is null. ID,
    // page_number, article_id and isRead pass through unchanged.
    return FavoriteArticle(
        ID = favorite.ID,
        pathDB = favorite.pathDB ?: "",
        newspaper = newspaper ?: "",
        newspaper_description = newspaperDescription ?: "",
        edition = edition ?: "",
        edition_description = editionDescription ?: "",
        issue = issue ?: "",
        issue_description = issueDescription ?: "",
        version = favorite.version ?: "",
        page_number = favorite.page_number,
        article_id = favorite.article_id,
        headline = favorite.headline ?: "",
        subhead = favorite.subhead ?: "",
        subheading = favorite.subheading ?: "",
        signature = favorite.signature ?: "",
        pathImage = favorite.pathImage ?: "",
        section = favorite.section ?: "",
        isRead = favorite.isRead,
        text = favorite.text ?: ""
    )

}
