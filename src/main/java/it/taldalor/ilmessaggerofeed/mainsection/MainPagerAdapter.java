/*
 * Feeds a ViewPager with one SectionListFragment per menu item in its list, passing each fragment
 * its item and page index as arguments. The adapter keeps the fragment that the pager marks as
 * primary. It reports each change of primary page, with its item and index, to a single listener.
 */
package it.taldalor.ilmessaggerofeed.mainsection;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.mainfeedlist.SectionListFragment;

import java.util.LinkedList;

/**
 * One SectionListFragment per sub-section of the section shown by MainFragment.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {

    public interface PagerAdapterChanged {
        void onPageChanged(FeedMenu.SectionItem item, Fragment fragment, int position);
    }

    private LinkedList<FeedMenu.SectionItem> items;
    private Fragment currentFragment;
    private PagerAdapterChanged pagerAdapterChanged;

    public MainPagerAdapter(FragmentManager fm) {
        // With this behaviour only the primary fragment reaches RESUMED; the others stay at
        // STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setItems(LinkedList<FeedMenu.SectionItem> items) {
        this.items = items;
    }

    public LinkedList<FeedMenu.SectionItem> getItems() {
        return items;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setPagerAdapterChanged(PagerAdapterChanged pagerAdapterChanged) {
        this.pagerAdapterChanged = pagerAdapterChanged;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this only when it has no fragment for the position, so
        // every call builds a new one from its arguments.
        SectionListFragment fragment = new SectionListFragment();
        Bundle args = new Bundle();
        args.putSerializable(SectionListFragment.EXTRA_SECTION_ITEM, items.get(position));
        args.putInt(SectionListFragment.EXTRA_ITEM_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // A list that has not been set yet counts as no pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getName();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls setPrimaryItem repeatedly for the same page, so the identity check
        // reports each page only once, when it becomes primary. The listener is called unchecked,
        // so it must be set before the first page is shown.
        if (object != currentFragment) {
            currentFragment = (Fragment) object;
            pagerAdapterChanged.onPageChanged(items.get(position), currentFragment, position);
        }
    }
}
