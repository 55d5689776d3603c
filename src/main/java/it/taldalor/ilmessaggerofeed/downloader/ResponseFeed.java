package it.taldalor.ilmessaggerofeed.downloader;

import com.google.android.gms.ads.formats.NativeContentAd;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A section feed: boxes of items, each box drawn by its view type.
 */
public class ResponseFeed implements Serializable {

    private LinkedList<Box> boxes = new LinkedList<>();

    public LinkedList<Box> getBoxes() {
        return boxes;
    }

    /**
     * Every item of every box, in feed order.
     */
    public List<Box.Item> getItems() {
        LinkedList<Box.Item> items = new LinkedList<>();
        for (Box box : boxes)
            items.addAll(box.getItems());
        return items;
    }

    /**
     * The articles of the feed, in feed order, each once: rows without an id (promos) and rows
     * the lists add (headers, read-all, ads) are left out.
     */
    public LinkedList<Box.Item> getItemsFiltered() {
        LinkedList<Box.Item> items = new LinkedList<>();
        HashSet<String> ids = new HashSet<>();
        for (Box.Item item : getItems()) {
            if (item.getType() == null && item.getId() != null && ids.add(item.getId()))
                items.add(item);
        }
        return items;
    }

    public static class Box implements Serializable {

        public enum TYPE {
            HEADER, SECTION, LIST, EDITORIALE, EDICOLAOGGI, VIDEOGALLERY, PHOTOGALLERY, AUTOPROMO, DIRETTA,
            MYPLAY1, MYPLAY2, MYPLAY3, MIND,
            HEADER_EDITORIALE, HEADER_SECTION, HEADER_LIST, READALL, NATIVE_ADV
        }

        private String name;
        private String description;
        private String menu;
        private String view;
        private LinkedList<Item> items = new LinkedList<>();

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getMenu() {
            return menu;
        }

        /**
         * True when the box is a menu section, so its articles are read through the menu action.
         */
        public boolean hasMenu() {
            return "1".equals(menu);
        }

        /**
         * Null for a view this app does not know.
         */
        public TYPE getView() {
            try {
                return TYPE.valueOf(view);
            } catch (RuntimeException e) {
                return null;
            }
        }

        public String getViewString() {
            return view;
        }

        /**
         * The parsed items don't know their box yet: they are linked to it here.
         */
        public LinkedList<Item> getItems() {
            for (Item item : items) {
                if (item.box == null)
                    item.box = this;
            }
            return items;
        }

        public static class Item implements Serializable {
            private String id;
            private String title;
            private String section;
            private String image;
            private String link;
            private String share;
            private String content;
            private boolean pay;
            private Box box;
            private TYPE type;
            private int position;
            private boolean adv;
            private transient NativeContentAd contentAd;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getTitle() {
                return title;
            }

            public String getSection() {
                return section;
            }

            public String getImage() {
                return image;
            }

            /**
             * The promo target: a web URL or a dsh:// link.
             */
            public String getLink() {
                return link;
            }

            public String getShare() {
                return share;
            }

            /**
             * The article body, HTML.
             */
            public String getContent() {
                return content;
            }

            public boolean isPay() {
                return pay;
            }

            public boolean isFirst() {
                return position == 0;
            }

            public void setPosition(int position) {
                this.position = position;
            }

            public Box getBox() {
                return box;
            }

            public void setBox(Box box) {
                this.box = box;
            }

            public TYPE getType() {
                return type;
            }

            public void setType(TYPE type) {
                this.type = type;
            }

            public void setAdv(boolean adv) {
                this.adv = adv;
            }

            public NativeContentAd getContentAd() {
                return contentAd;
            }

            public void setContentAd(NativeContentAd contentAd) {
                this.contentAd = contentAd;
            }
        }
    }
}
