package it.taldalor.ilmessaggerofeed.mainfeedlist.holders;

import android.view.View;

import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemNews;

/**
 * Live box: its first article under the "live" label of fragment_sectionlist_diretta.
 */
public class ViewHolderDiretta extends ViewHolderItemNews {

    public ViewHolderDiretta(View itemView) {
        super(itemView);
    }
}
