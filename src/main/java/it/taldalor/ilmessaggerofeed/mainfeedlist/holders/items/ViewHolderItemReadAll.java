/*
 * Finds an entry in the three-level menu held by DSApplication and asks MainActivity, through a
 * local broadcast, to open it. Each public opener builds a predicate. search walks the menu
 * depth-first and returns the first hit as a section, sub-section and position triple. open then
 * turns that triple into intent extras; a miss sends nothing.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;

/**
 * "Read all" row under a homepage box; its statics open menu items through FILTER_READ_ALL.
 */
public class ViewHolderItemReadAll extends ViewHolderItem {

    /**
     * Tested at every level of the walk; sub and subSub are null while the walk is at a shallower
     * level.
     */
    private interface Match {
        boolean test(FeedMenu.SectionItem section, FeedMenu.SectionItem sub, FeedMenu.SectionItem subSub);
    }

    private interface ItemMatch {
        boolean test(FeedMenu.SectionItem item);
    }

    public ViewHolderItemReadAll(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(ResponseFeed.Box.Item item, FeedMenu.SectionItem sectionItem, int viewType) {
        // The menu is searched at tap time, using the name of the box the item belongs to.
        itemView.setOnClickListener(v -> open(v.getContext(), searchSectionItem(v.getContext(), item.getBox().getName())));
    }

    /**
     * Searches the menu three levels deep for the item showing boxName.
     *
     * @return {section, sub-section or null, spinner position in the sub-section}, or null
     */
    public static Object[] searchSectionItem(Context ctx, String boxName) {
        return searchItem(item -> item.getBox().equals(boxName));
    }

    public static void openType(Context ctx, FeedMenu.SectionItem.FeedType feedType) {
        open(ctx, searchItem(item -> item.getFeedType() == feedType));
    }

    public static void openSection(Context ctx, FeedMenu.SectionItem.ViewType viewType) {
        open(ctx, searchItem(item -> item.getViewType() == viewType));
    }

    public static void openByName(Context ctx, String name) {
        open(ctx, searchItem(item -> named(item, name)));
    }

    public static void openByName(Context ctx, String section, String sub, String subSub) {
        // Each level must match in turn, and the walk must stop at the depth the caller named:
        // with sub null only a section can match, and with subSub null only a sub-section can.
        open(ctx, search((a, b, c) -> named(a, section)
                && (b == null ? sub == null : named(b, sub) && (c == null ? subSub == null : named(c, subSub)))));
    }

    private static boolean named(FeedMenu.SectionItem item, String name) {
        return name != null && name.equalsIgnoreCase(item.getName());
    }

    private static Object[] searchItem(ItemMatch match) {
        // Applies the item test to the deepest non-null entry, so each level is tested on its own
        // item.
        return search((a, b, c) -> match.test(c != null ? c : b != null ? b : a));
    }

    private static Object[] search(Match match) {
        for (FeedMenu.MenuSection menuSection : DSApplication.getInstance().getHydraMenu().getSections()) {
            for (FeedMenu.SectionItem section : menuSection.getSectionItems()) {
                // A section is tested before its sub-sections, so a parent that matches hides any
                // matching children.
                if (match.test(section, null, null)) {
                    return new Object[]{section, null, 0};
                }
                for (FeedMenu.SectionItem sub : section.getSectionItems()) {
                    if (match.test(section, sub, null)) {
                        return new Object[]{section, sub, 0};
                    }
                    for (int j = 0; j < sub.getSectionItems().size(); j++) {
                        if (match.test(section, sub, sub.getSectionItems().get(j))) {
                            // Position 0 is kept for the sub-section itself, so the item at index
                            // j maps to j + 1; the third item, j = 2, gives 3.
                            return new Object[]{section, sub, j + 1};
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * MainActivity's FILTER_READ_ALL receiver opens the result, so any Context will do.
     */
    private static void open(Context ctx, Object[] result) {
        if (result != null) {
            Intent intent = new Intent(MainActivity.FILTER_READ_ALL);
            intent.putExtra("SECTION_ITEM", (FeedMenu.SectionItem) result[0]);
            intent.putExtra("SUB_SECTION_ITEM", (FeedMenu.SectionItem) result[1]);
            intent.putExtra("SECTION_POSITION", (int) result[2]);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }
}
