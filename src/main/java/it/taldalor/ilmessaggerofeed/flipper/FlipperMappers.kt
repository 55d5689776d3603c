package it.taldalor.ilmessaggerofeed.flipper

import it.taldalor.flipper.models.Bookmark
import it.taldalor.flipper.models.Timone
import it.taldalor.flipper.models.geometry.GeometryElement
import it.taldalor.hydra.model.BookmarkUtilities

fun toGeometryEssential(e: GeometryElement) =
    GeometryEssential(e.article_id, e.real_x, e.real_y, e.real_width, e.real_height)

fun BookmarkUtilities.toFlipperBookmark() = Bookmark().also {
    it.ID = getID()
    it.newspaper = newspaper
    it.edition = edition
    it.issue = issue
    it.page = page
}

/** Keeps the bookmark's database ID, so that it can be deleted. */
fun Bookmark.toHydraBookmark() = BookmarkUtilities().also {
    it.setID(ID)
    it.newspaper = newspaper
    it.edition = edition
    it.issue = issue
    it.page = page
}

/** A bookmark of this issue; the caller sets its page. */
fun Timone.toFlipperBookmark() = Bookmark().also {
    it.newspaper = newspaper
    it.edition = edition
    it.issue = issue
}
