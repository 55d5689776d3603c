/*
 * Shows the sub-sections of one menu section as swipeable pages, with tabs in the activity's
 * toolbar. On view creation it reads the section and an optional sub-section from the arguments
 * and fills the pager adapter with the section's children. It then links pager and tabs in both
 * directions and selects the tab whose action matches the requested one. A local
 * FILTER_ACTION_UPDATE broadcast can later jump to another tab by action, and the page on screen
 * is kept in a static field so other code can refresh it; onDestroyView undoes this wiring on the
 * shared tab layout.
 */
package it.taldalor.ilmessaggerofeed.mainsection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.mainfeedlist.SectionListFragment;
import it.taldalor.utility.DSLog;
import it.elemedia.webtrekk.WebtrekkHandler;

public class MainFragment extends Fragment implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {
    public static final String SECTION_ITEM = "SECTIONITEM";
    public static final String SECTION_SUB_ITEM = "SUBSECTIONITEM";
    public static final String SECTION_POSITION = "SECTION_POSITION";
    public static final String SECTION_SUB_POSITION = "SECTION_SUB_POSITION";

    private static final String TAG = "MainFragment";

    private CustomPagerAdapter viewPager;
    private TabLayout tabLayout;
    private MainPagerAdapter pagerAdapter;

    private FeedMenu.SectionItem sectionItem;
    /**
     * This is the sub-position from the arguments, used for the spinner when the current list
     * fragment has none of its own.
     */
    private int mSectionSubPosition = 0;

    /**
     * Static so updateSectionListFragment works without an instance. It holds the tab on screen:
     * the starting tab of the newest instance, then each page selected in it.
     */
    private static int currentPagerPosition;

    /**
     * Forza l'update del contenuto della sezione che è in primo piano in quel momento
     */
    public static void updateSectionListFragment(Context ctx, String action) {
        // This passes the static position, which is whatever tab the most recently active instance
        // recorded.
        SectionListFragment.updateFragment(ctx, action, currentPagerPosition);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // The sub-section's action overrides the section's, so the starting tab follows the
        // sub-section when both are given.
        String mAction = null;
        if (getArguments() != null) {
            sectionItem = (FeedMenu.SectionItem) getArguments().getSerializable(SECTION_ITEM);
            FeedMenu.SectionItem subSectionItem = (FeedMenu.SectionItem) getArguments().getSerializable(SECTION_SUB_ITEM);
            mSectionSubPosition = getArguments().getInt(SECTION_SUB_POSITION);
            if (sectionItem != null) {
                mAction = sectionItem.getAction();
                WebtrekkHandler.trackView(getActivity(), sectionItem.getName(), sectionItem.getId());
            }

            if (subSectionItem != null)
                mAction = subSectionItem.getAction();

            // Removing the key makes a recreated view read the default 0 instead of repeating the
            // initial sub-position.
            getArguments().remove(SECTION_SUB_POSITION);
            DSLog.d(TAG, String.format("Starting action %s", mAction));
        }
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());

        // This assumes the host is MainActivity, whose toolbar owns the tab layout.
        tabLayout = ((MainActivity) getActivity()).getToolbarTablayout();
        tabLayout.setVisibility(View.VISIBLE);

        viewPager = view.findViewById(R.id.fragment_main_pager);

        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(this);
        // This moves the tab indicator as pages are swiped, while onTabSelected drives the pager
        // the other way.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setOffscreenPageLimit(1);
        // The items must be set before setAdapter and setupWithViewPager, since the tabs are built
        // from them and gotoAction searches them.
        loadMenu(getContext());

        pagerAdapter.setPagerAdapterChanged((item, fragment, position) -> {
            SectionListFragment mSectionListFragment = (SectionListFragment) pagerAdapter.getCurrentFragment();
            int currentSubPositionFragment;
            // A value of -1 means the list fragment has no sub-position yet, so the argument value
            // is used and then written back to the fragment.
            if (mSectionListFragment.getCurrentSubPosition() != -1) {
                currentSubPositionFragment = mSectionListFragment.getCurrentSubPosition();
            } else {
                currentSubPositionFragment = mSectionSubPosition;
            }

            ((MainActivity) getActivity()).updateSpinner(mSectionListFragment, item, currentSubPositionFragment);
            mSectionListFragment.setCurrentSubPosition(currentSubPositionFragment);

        });

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Capture sub menu changes
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiverMenuAction, new IntentFilter("FILTER_ACTION_UPDATE"));

        // gotoAction runs last because it needs the tabs that setupWithViewPager created; with no
        // match it returns 0 and selects nothing.
        currentPagerPosition = gotoAction(mAction);
        return view;
    }

    private int gotoAction(String mAction) {
        if (pagerAdapter.getItems() != null && mAction != null) {
            // This is a linear search for the first item whose action equals mAction: with actions
            // a, b, c and mAction b, it selects tab 1 and returns 1.
            for (int index = 0; index < pagerAdapter.getItems().size(); index++) {
                FeedMenu.SectionItem item = pagerAdapter.getItems().get(index);
                if (item.getAction().equals(mAction)) {
                    setSelectedTab(index);
                    return index;
                }
            }
        }
        return 0;
    }

    private void setSelectedTab(int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null)
            tab.select();
    }

    private void loadMenu(Context context) {
        // The adapter is filled only once the global menu has loaded; otherwise the pager starts
        // empty.
        if (DSApplication.getInstance().getHydraMenu() != null) {
            pagerAdapter.setItems(sectionItem.getSectionItems());
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Capture sub menu changes
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiverMenuAction);
        // The tab layout outlives this fragment, so its listener is removed and the layout is
        // hidden before the adapter and references are dropped.
        tabLayout.removeOnTabSelectedListener(this);
        tabLayout.setVisibility(View.GONE);
        pagerAdapter.setItems(null);
        viewPager.removeOnPageChangeListener(this);
        viewPager.setAdapter(null);
        pagerAdapter = null;
        tabLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // This keeps the static position current for updateSectionListFragment; a tab tap also
        // arrives here through setCurrentItem.
        currentPagerPosition = position;

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        viewPager.setCurrentItem(position, true);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting the active tab is forwarded to SectionListFragment with only the tab's
        // position.
        SectionListFragment.reselectFragment(getContext(), tab.getPosition());

    }

    /**
     * Riceve l'azione del sottomenu e seleziona la tab corrispondente.
     */
    private final BroadcastReceiver broadcastReceiverMenuAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getStringExtra("action");
                // The returned index is ignored, and the static position updates through
                // onPageSelected when the chosen tab changes the page. A NullPointerException in
                // the lookup is printed and the broadcast is otherwise dropped.
                gotoAction(action);
                DSLog.d(TAG, String.format("Ricevuto broadcast %s", action));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };
}
