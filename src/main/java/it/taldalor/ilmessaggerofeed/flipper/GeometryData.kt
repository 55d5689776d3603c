/*
 * Pairs an article's position and size with its favorite-article record.
 */
package it.taldalor.ilmessaggerofeed.flipper

data class GeometryData(
    val geometryEssential: GeometryEssential,
    val favoriteArticle: FavoriteArticle
) {

}
