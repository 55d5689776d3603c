/*
 * Callbacks from the thumbnail lists: a thumbnail or a section tapped, with its adapter position,
 * and the lists being shown or hidden.
 */
package it.taldalor.flipper.thumbnail;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Section;

public interface IThumbnailEvents {
    void onThumbnailClick(Page thumbnailPage, int adapterPosition);

    void onSectionClick(Section section, int adapterPosition);

    void onThumbnailsVisibilityChanged(boolean isVisible);
}
