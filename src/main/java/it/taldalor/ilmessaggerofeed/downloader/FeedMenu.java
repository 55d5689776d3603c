/*
 * Menu model filled from the server reply: a list of sections, each a list of items, each item
 * with its own sub-items. The lookups walk this tree: by section index, by section and item index,
 * by raw feed type over the top-level items, and by feed type to gather a section's multimedia
 * sub-items in tab order. SectionItem keeps its feed type as a raw string and converts it to the
 * enum on each call, so unknown values become null instead of failing.
 */
package it.taldalor.ilmessaggerofeed.downloader;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * The app menu as the server sends it: sections of items, each item with its own sub-items.
 */
public class FeedMenu {

    private LinkedList<MenuSection> sections = new LinkedList<>();

    public LinkedList<MenuSection> getSections() {
        return sections;
    }

    public MenuSection getSection(int index) {
        // Out-of-range indexes give null instead of an exception.
        return index >= 0 && index < sections.size() ? sections.get(index) : null;
    }

    public SectionItem getSectionItem(int groupId, int itemId) {
        // Unlike getSection, a bad index here throws.
        return sections.get(groupId).getSectionItems().get(itemId);
    }

    /**
     * The first top-level item whose raw feed type equals feedTypeValue, or null.
     */
    public SectionItem getTypeItem(String feedTypeValue) {
        for (MenuSection section : sections) {
            for (SectionItem item : section.getSectionItems()) {
                // Only top-level items are searched, sub-items are not; feedTypeValue must not be
                // null, while items with a null raw value are skipped.
                if (feedTypeValue.equals(item.getFeedTypeValue()))
                    return item;
            }
        }
        return null;
    }

    public static class MenuSection {
        private String name;
        private LinkedList<SectionItem> items = new LinkedList<>();

        public String getName() {
            return name;
        }

        public int getSectionItemsCount() {
            return items.size();
        }

        public LinkedList<SectionItem> getSectionItems() {
            return items;
        }

        /**
         * The sub-items of the section's MULTIMEDIA item in tab order: all, photos, videos. Null
         * when the section has no such item.
         */
        public LinkedList<SectionItem> getMultimediaItems() {
            // Only the first MULTIMEDIA item of the section counts.
            for (SectionItem item : items) {
                if (item.getFeedType() == SectionItem.FeedType.MULTIMEDIA) {
                    LinkedList<SectionItem> result = new LinkedList<>();
                    // One pass per type sets the tab order: sub-items VIDEOGALLERY v, MULTIMEDIA
                    // a, FOTOGALLERY f give a, f, v. Sub-items of other or unknown types are
                    // dropped, and the list is empty if none match.
                    for (SectionItem.FeedType type : new SectionItem.FeedType[]{SectionItem.FeedType.MULTIMEDIA,
                            SectionItem.FeedType.FOTOGALLERY, SectionItem.FeedType.VIDEOGALLERY}) {
                        for (SectionItem sub : item.getSectionItems()) {
                            if (sub.getFeedType() == type)
                                result.add(sub);
                        }
                    }
                    return result;
                }
            }
            return null;
        }
    }

    public static class SectionItem implements Serializable {

        public enum Type {SECTION, FRAGMENT}

        public enum FeedType {
            FEED, FEED_HEAD, IN_EDICOLA, MULTIMEDIA, FOTOGALLERY, VIDEOGALLERY, WEBVIEW, GESTIONE_TEMI,
            EDICOLA, SPECIALI, ARRETRATI, ARCHIVIO, PROFILO, TUTORIAL
        }

        public enum ViewType {HOMEPAGE, MY_HOMEPAGE, SECTION, SECTION_PAY}

        private String id;
        private String name;
        private String action;
        private String icon;
        /**
         * Empty rather than null when the server sends no box.
         */
        private String box = "";
        private boolean hidden;
        private Type type;
        private String feedType;
        private ViewType viewType;
        private int groupId;
        private int itemId;
        private LinkedList<SectionItem> items = new LinkedList<>();

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAction() {
            return action;
        }

        public String getIcon() {
            return icon;
        }

        public String getBox() {
            return box;
        }

        public boolean isMenuVisible() {
            // Visible unless the server marks the item hidden.
            return !hidden;
        }

        public Type getType() {
            return type;
        }

        /**
         * Null for a feed type this app does not know.
         */
        public FeedType getFeedType() {
            try {
                // valueOf throws on a null or unknown name, both RuntimeExceptions, so either case
                // gives null.
                return FeedType.valueOf(feedType);
            } catch (RuntimeException e) {
                return null;
            }
        }

        public String getFeedTypeValue() {
            return feedType;
        }

        public ViewType getViewType() {
            return viewType;
        }

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public int getItemId() {
            return itemId;
        }

        public void setItemId(int itemId) {
            this.itemId = itemId;
        }

        public LinkedList<SectionItem> getSectionItems() {
            return items;
        }
    }
}
