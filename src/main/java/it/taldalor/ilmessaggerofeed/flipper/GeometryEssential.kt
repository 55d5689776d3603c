/*
 * Holds an article id with x, y, width and height, each defaulting to zero.
 */
package it.taldalor.ilmessaggerofeed.flipper

data class GeometryEssential(
    val article_id: Int = 0,
    var real_x: Int = 0,
    val real_y: Int = 0,
    val real_width: Int = 0,
    val real_height: Int = 0
    ) {

}
