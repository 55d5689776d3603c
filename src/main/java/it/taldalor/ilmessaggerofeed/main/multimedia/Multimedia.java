/*
 * Shows the multimedia feed sections as pages of a ViewPager, with the tabs placed in the host
 * activity's shared toolbar TabLayout. onCreateView takes the first non-empty multimedia item list
 * from the application menu and hands it to the pager adapter. It then links the tabs to the pager
 * and sets each tab's icon by feed type. Page and tab callbacks keep the static
 * currentPagerPosition, MultimediaFragment's item position and the icon tints in step.
 * onDestroyView undoes the changes made to the shared TabLayout.
 */
package it.taldalor.ilmessaggerofeed.main.multimedia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.statistiche.DSAnalytics;
import it.taldalor.utility.DSLog;
import it.elemedia.webtrekk.WebtrekkHandler;

import java.util.LinkedList;

public class Multimedia extends Fragment implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

    public static final String SECTION_POSITION = "SECTION_POSITION";

    private MultimediaPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Page opened first, read from the SECTION_POSITION argument; stays 0 when the fragment has no
     * arguments.
     */
    private int mSectionPosition = 0;

    private final static String TAG = "MultimediaFragment";

    /**
     * Static, so it outlives this instance; loadIcons reads it to pick the tab tinted as selected,
     * and onDestroyView sets it back to 0.
     */
    private static int currentPagerPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_multimedia, container, false);

        pagerAdapter = new MultimediaPagerAdapter(getChildFragmentManager());

        Bundle arguments = getArguments();
        if (arguments != null) {
            mSectionPosition = arguments.getInt(SECTION_POSITION);
        }

        // The TabLayout belongs to the activity toolbar, so tabs left by another screen are
        // removed before this fragment's tabs are built.
        tabLayout = ((MainActivity) getActivity()).getToolbarTablayout();
        tabLayout.removeAllTabs();
        tabLayout.setVisibility(View.VISIBLE);
        viewPager = rootView.findViewById(R.id.fragment_multimedia_pager);

        // This fragment is registered first, then a listener that moves the tab selection when
        // pages are swiped.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Items must be loaded before setAdapter so that setupWithViewPager creates one tab per
        // item; loadIcons comes after, because it walks those tabs.
        loadMenu(getContext());

        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(this);

        loadIcons(getContext());


        // Sends the last stored position; when setCurrentItem below changes the page,
        // onPageSelected sends the new one.
        MultimediaFragment.initItemPosition(getContext(), currentPagerPosition);
        viewPager.setCurrentItem(mSectionPosition);
        WebtrekkHandler.trackView(getActivity(), "MULTIMEDIA", null);

        DSAnalytics.openView(getContext(), "MULTIMEDIA");

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * When no multimedia items exist, the adapter is left untouched.
     */
    private void loadMenu(Context context) {
        LinkedList<FeedMenu.SectionItem> menu = getMultimediaItems(context);
        if (menu != null) {
            pagerAdapter.setItems(menu);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Walks sections in menu order and returns the first non-empty multimedia list, e.g. sections
     * [empty, 3 items] give the 3 items; null when the menu is missing or every list is empty.
     */
    private LinkedList<FeedMenu.SectionItem> getMultimediaItems(Context context) {

        FeedMenu menu = DSApplication.getInstance().getHydraMenu();
        if (menu != null) {
            for (FeedMenu.MenuSection section : menu.getSections()) {
                LinkedList<FeedMenu.SectionItem> linkedList = section.getMultimediaItems();

                if (linkedList != null && linkedList.size() > 0)
                    return linkedList;

            }
        }

        return null;
    }

    private void loadIcons(Context ctx) {

        LinkedList<FeedMenu.SectionItem> items = getMultimediaItems(getContext());

        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // items.get(i) assumes at least as many items as tabs, which holds when the same list
        // filled the adapter. A feed type other than the three shown leaves the tab without an
        // icon, so it is not tinted.
        if (items != null && items.size() > 0) {

            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    if (items.get(i).getFeedType() == FeedMenu.SectionItem.FeedType.MULTIMEDIA)
                        tab.setIcon(ContextCompat.getDrawable(ctx, R.drawable.icon_all_multimedia));
                    else if (items.get(i).getFeedType() == FeedMenu.SectionItem.FeedType.FOTOGALLERY)
                        tab.setIcon(ContextCompat.getDrawable(ctx, R.drawable.icon_foto_multimedia));
                    else if (items.get(i).getFeedType() == FeedMenu.SectionItem.FeedType.VIDEOGALLERY)
                        tab.setIcon(ContextCompat.getDrawable(ctx, R.drawable.icon_video_multimedia));

                    if (tab.getIcon() != null)
                        DrawableCompat.setTint(tab.getIcon(), ContextCompat.getColor(getContext(), R.color.tablayoutIcon));

                }
            }

            // Every icon was first given the unselected tint; only the tab at currentPagerPosition
            // gets the selected colour.
            if (tabLayout != null && tabLayout.getTabCount() > 0) {
                TabLayout.Tab tab = tabLayout.getTabAt(currentPagerPosition);
                if (tab != null && tab.getIcon() != null)
                    DrawableCompat.setTint(tab.getIcon(), ContextCompat.getColor(getContext(), R.color.tablayoutIconSelected));
            }
        }


        tabLayout.invalidate();

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Stored statically so a later loadIcons in a new instance tints the same tab.
        currentPagerPosition = position;

        MultimediaFragment.initItemPosition(getContext(), position);

        DSLog.d(TAG, String.format("onPageSelected: %s", position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Logs only once scrolling settles.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            DSLog.d(TAG, String.format("onPageScrollStateChanged Idle: %s", viewPager.getCurrentItem()));
        }
    }

    /**
     * Keeps the pager on the tapped tab, with a smooth scroll, and marks the tab's icon as
     * selected; onTabUnselected restores the normal tint.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition(), true);
        if (tab.getIcon() != null)
            DrawableCompat.setTint(tab.getIcon(), ContextCompat.getColor(getContext(), R.color.tablayoutIconSelected));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab.getIcon() != null) {
            DrawableCompat.setTint(tab.getIcon(), ContextCompat.getColor(getContext(), R.color.tablayoutIcon));
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onDestroyView() {

        // The current tab's icon goes back to the normal tint, and the tab listener is removed so
        // the shared TabLayout stops calling a destroyed view. The layout is then hidden.
        TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());

        if (tab != null && tab.getIcon() != null) {
            DrawableCompat.setTint(tab.getIcon(), ContextCompat.getColor(getContext(), R.color.tablayoutIcon));
        }
        tabLayout.removeOnTabSelectedListener(this);
        tabLayout.setVisibility(View.GONE);

        // Reset so the next instance starts with the first tab tinted as selected.
        currentPagerPosition = 0;

        super.onDestroyView();
    }


}
