/*
 * Shows FragmentArretrati's grid with four columns, returned by getSpanCount, for tablet screens.
 */
package it.taldalor.ilmessaggerofeed.main.edicola.tablet;

import it.taldalor.ilmessaggerofeed.main.edicola.FragmentArretrati;

/**
 * FragmentArretrati on a wider grid.
 */
public class FragmentArretratiTablet extends FragmentArretrati {

    @Override
    protected int getSpanCount() {
        return 4;
    }
}
