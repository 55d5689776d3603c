/*
 * Receives taps resolved by FlipperSurface: an article box passes its loaded Favorite, and an
 * enrichment passes itself and its url.
 */
package it.taldalor.flipper.pager;

import it.taldalor.flipper.models.Favorite;
import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.flipper.models.enrichments.Enrichment;

public interface IFlipperSurfaceClickListener {
    void onArticleClicked(Favorite selectedArticle, Timone timone, Page selectedPage);

    void onEnrichmentClicked(Enrichment enrichment, String enrichmentUrl, Page selectedPage);
}
