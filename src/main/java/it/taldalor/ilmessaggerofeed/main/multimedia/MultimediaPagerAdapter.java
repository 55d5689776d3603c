/*
 * Feeds a FragmentStatePagerAdapter with one MultimediaFragment per section item. Only the current
 * page is resumed. Each page gets its own index, which MultimediaFragment compares with the shared
 * current position to decide which page downloads.
 */
package it.taldalor.ilmessaggerofeed.main.multimedia;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;

import java.util.LinkedList;

/**
 * One MultimediaFragment per multimedia item; page i is item i, titled with its name.
 */
public class MultimediaPagerAdapter extends FragmentStatePagerAdapter {

    private LinkedList<FeedMenu.SectionItem> items = new LinkedList<>();

    public MultimediaPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setItems(LinkedList<FeedMenu.SectionItem> items) {
        // Keeps a reference to the caller's list rather than a copy.
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // The index passed here is the one initItemPosition must be given for this page to
        // download.
        return MultimediaFragment.newInstance(items.get(position), position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getName();
    }
}
