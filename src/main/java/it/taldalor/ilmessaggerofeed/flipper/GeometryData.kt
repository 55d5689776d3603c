package it.taldalor.ilmessaggerofeed.flipper

/**
 * Pairs a geometry element with the favorite article it belongs to.
 */
data class GeometryData(
    val geometryElement: GeometryEssential,
    val favoriteArticle: FavoriteArticle
) {

}
