/*
 * Flattens a list of feed boxes into one linear list of rows for a RecyclerView, wrapping each
 * box's own items with synthetic header rows before them and an optional read-all row after them.
 * getItemViewType then sorts each row into one of the integer ViewType ids, using the row's own
 * type, its box's view and the section's view type. onCreateViewHolder maps each id to a layout
 * and a holder class, and onBindViewHolder hands the holder either the row or, for galleries, the
 * whole box. setDataSet fills both the row list and the section item; until it is called, and
 * again after onDestroy, the adapter reports no rows.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.ViewHolderADV;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.ViewHolderAutopromo;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.ViewHolderContainer;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.ViewHolderDiretta;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.ViewHolderGallery;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderHeader;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemNews;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemReadAll;
import it.taldalor.utility.DSLog;

import java.util.LinkedList;

public class SectionAdapter extends RecyclerView.Adapter {

    private static final String TAG = "SectionAdapter";
    /**
     * Shared by every instance and only ever incremented, so the number logged by onDestroy is the
     * total created so far, not the number of the instance being destroyed.
     */
    private static int adapterCount = 0;
    /**
     * Flattened rows in display order. It mixes items taken straight from the boxes with synthetic
     * header and read-all items that exist only in this list.
     */
    private LinkedList<ResponseFeed.Box.Item> dataSet;
    private FeedMenu.SectionItem sectionItem;

    public SectionAdapter() {
        super();
        adapterCount++;
        DSLog.w(TAG,"Istanziato section adapter "+ adapterCount);
    }

    ///////////////////// DATA /////////////////////

    public void setDataSet(LinkedList<ResponseFeed.Box> dataSetBox, FeedMenu.SectionItem mSectionItem) {

        // Each call builds a new list, so rows from an earlier call are dropped rather than
        // merged.
        this.sectionItem = mSectionItem;
        this.dataSet = new LinkedList<>();
        int itemCount;
        ResponseFeed.Box box;
        ResponseFeed.Box.Item item;
        int k;
        boolean isGallery;
        for (int i = 0; i < dataSetBox.size(); i++) {
            box = dataSetBox.get(i);
            // A gallery box becomes a single row whose holder receives the whole box, so only its
            // first item is added and it gets no read-all row.
            isGallery = box.getView() == ResponseFeed.Box.TYPE.VIDEOGALLERY || box.getView() == ResponseFeed.Box.TYPE.PHOTOGALLERY;
            //HEADER
            if (box.getView() == ResponseFeed.Box.TYPE.EDITORIALE || box.getView() == ResponseFeed.Box.TYPE.EDICOLAOGGI) {
                item = new ResponseFeed.Box.Item();
                item.setType(ResponseFeed.Box.TYPE.HEADER_EDITORIALE);
                item.setBox(box);
                dataSet.add(item);
            }

            // Any box in a SECTION or SECTION_PAY section gets a section header, whatever its own
            // view. For example, an EDITORIALE box in a SECTION section yields HEADER_EDITORIALE,
            // then HEADER_SECTION, then its items.
            if (box.getView() == ResponseFeed.Box.TYPE.SECTION ||
                    this.sectionItem.getViewType() == FeedMenu.SectionItem.ViewType.SECTION ||
                    this.sectionItem.getViewType() == FeedMenu.SectionItem.ViewType.SECTION_PAY ||
                    box.getView() == ResponseFeed.Box.TYPE.MYPLAY1 ||
                    box.getView() == ResponseFeed.Box.TYPE.MYPLAY2 ||
                    box.getView() == ResponseFeed.Box.TYPE.MYPLAY3 ||
                    box.getView() == ResponseFeed.Box.TYPE.MIND) {


                item = new ResponseFeed.Box.Item();
                item.setType(ResponseFeed.Box.TYPE.HEADER_SECTION);
                item.setBox(box);
                dataSet.add(item);
            }

            if (box.getView() == ResponseFeed.Box.TYPE.LIST) {
                item = new ResponseFeed.Box.Item();
                item.setType(ResponseFeed.Box.TYPE.HEADER_LIST);
                item.setBox(box);
                dataSet.add(item);
            }

            // Gallery and DIRETTA boxes contribute exactly one item, so they need at least one
            // item in getItems(); other boxes add all of theirs, and an empty box adds none.
            itemCount = isGallery ? 1 : box.getItems().size();
            if(box.getView()==ResponseFeed.Box.TYPE.DIRETTA){
                itemCount = 1;
            }

            for (k = 0; k < itemCount; k++) {
                item = box.getItems().get(k);
                // Writes into the box's own item objects, storing the index within the box (0, 1,
                // 2...), not the adapter position.
                item.setPosition(k);
                dataSet.add(item);
            }

            // DIRETTA is not treated as a gallery here, but hasReadAll already returns false for
            // it because its view is not in the accepted set.
            if (!isGallery && hasReadAll(this.sectionItem, box)) {
                item = new ResponseFeed.Box.Item();
                item.setType(ResponseFeed.Box.TYPE.READALL);
                item.setBox(box);
                dataSet.add(item);
            }
        }

    }

    public FeedMenu.SectionItem getSectionItem() {
        return sectionItem;
    }

    /**
     * True only when all three hold: the section is HOMEPAGE or MY_HOMEPAGE, the box view is one
     * of SECTION, HEADER, MYPLAY1-3 or MIND, and the box has a menu. For example, a SECTION box
     * with a menu gives true on the homepage and false in a SECTION section.
     */
    static public boolean hasReadAll(FeedMenu.SectionItem mSectionItem, ResponseFeed.Box mBox) {
        boolean isHome = mSectionItem.getViewType() == FeedMenu.SectionItem.ViewType.HOMEPAGE || mSectionItem.getViewType() == FeedMenu.SectionItem.ViewType.MY_HOMEPAGE;
        boolean readAll = mBox.getView() == ResponseFeed.Box.TYPE.SECTION ||
                mBox.getView() == ResponseFeed.Box.TYPE.HEADER ||
                mBox.getView() == ResponseFeed.Box.TYPE.MYPLAY1 ||
                mBox.getView() == ResponseFeed.Box.TYPE.MYPLAY2 ||
                mBox.getView() == ResponseFeed.Box.TYPE.MYPLAY3 ||
                mBox.getView() == ResponseFeed.Box.TYPE.MIND;
        readAll = readAll && isHome;
        readAll = readAll && mBox.hasMenu();
        return readAll;
    }

    ///////////////////// ADAPTER /////////////////////

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each id that getItemViewType can return has a branch below; an id outside those leaves
        // this null.
        ViewHolderContainer viewHolder = null;
        View view = null;
        if (viewType == ViewType.HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_header, parent, false);
            viewHolder = new ViewHolderItemNews(view);

        } else if (viewType == ViewType.HEADER_PAY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_header_pay, parent, false);
            viewHolder = new ViewHolderItemNews(view);
        } else if (viewType == ViewType.HEADER_PAY_BG) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_header_bg_pay, parent, false);
                viewHolder = new ViewHolderItemNews(view);
        } else if (viewType == ViewType.HEADER_LIST) {
            // The three synthetic header kinds all map to HEADER_LIST in getItemViewType, so they
            // share this layout and ViewHolderHeader.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_header_list, parent, false);
            viewHolder = new ViewHolderHeader(view);
        } else if (viewType == ViewType.ITEM_READALL) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_readall, parent, false);
            viewHolder = new ViewHolderItemReadAll(view);
        } else if (viewType == ViewType.HEADER_BG) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_header_bg, parent, false);
            viewHolder = new ViewHolderItemNews(view);
        } else if (viewType == ViewType.ITEM) {
            // In a paid section, both plain and paid items use the same paid editorial layout;
            // only outside it do ITEM and ITEM_PAY look different.
            if(sectionItem.getViewType()==FeedMenu.SectionItem.ViewType.SECTION_PAY) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_editoriale_pay, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item, parent, false);
            }
            viewHolder = new ViewHolderItemNews(view);
        } else if (viewType == ViewType.COVER_GALLERY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item, parent, false);
            viewHolder = new ViewHolderItemNews(view);
        } else if (viewType == ViewType.ITEM_PAY) {
            if(sectionItem.getViewType()==FeedMenu.SectionItem.ViewType.SECTION_PAY){
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_editoriale_pay, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_itempay, parent, false);
            }
            viewHolder = new ViewHolderItemNews(view);
        } else if (viewType == ViewType.ITEM_HEADER_EDITORIALE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_itemeditoriale, parent, false);
            viewHolder = new ViewHolderItemNews(view);
        } else if (viewType == ViewType.ITEM_EDITORIALE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_itemeditoriale, parent, false);
            viewHolder = new ViewHolderItemNews(view);
        } else if (viewType == ViewType.ITEM_VIDEOGALLERY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_gallery, parent, false);
            viewHolder = new ViewHolderGallery(view);
        } else if (viewType == ViewType.ITEM_PHOTOGALLERY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_gallery, parent, false);
            viewHolder = new ViewHolderGallery(view);
        } else if (viewType == ViewType.ITEM_AUTOPROMO) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_autopromo, parent, false);
            viewHolder = new ViewHolderAutopromo(view);
        } else if (viewType == ViewType.ITEM_DIRETTA) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_diretta, parent, false);
            viewHolder = new ViewHolderDiretta(view);
        } else if (viewType == ViewType.ITEM_ADV) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_adv, parent, false);
            viewHolder = new ViewHolderADV(view);
        }
        return viewHolder;

    }


    @Override
    public int getItemViewType(int position) {

        int returnType = 0;
        // Called for every row, so each row, including items taken straight from a box, must have
        // its box set, or the next line fails.
        ResponseFeed.Box.Item item = getItem(position);
        ResponseFeed.Box.TYPE boxType = item.getBox().getView();

        // The order of checks decides the type. Synthetic rows come first, then the first item of
        // a HEADER box, then box-level types. A NATIVE_ADV item inside an AUTOPROMO or DIRETTA box
        // is caught by those earlier checks and never becomes ITEM_ADV.
        if (item.getType() == ResponseFeed.Box.TYPE.READALL) {
            returnType = ViewType.ITEM_READALL;
        } else if (item.getType() == ResponseFeed.Box.TYPE.HEADER_EDITORIALE) {
            returnType = ViewType.HEADER_LIST;
        } else if (item.getType() == ResponseFeed.Box.TYPE.HEADER_SECTION) {
            returnType = ViewType.HEADER_LIST;
        } else if (item.getType() == ResponseFeed.Box.TYPE.HEADER_LIST) {
            returnType = ViewType.HEADER_LIST;
        } else if (item.isFirst() && item.getBox().getView() == ResponseFeed.Box.TYPE.HEADER) {
            if(sectionItem.getViewType()==FeedMenu.SectionItem.ViewType.SECTION_PAY){
                returnType = ViewType.HEADER;
            } else if(sectionItem.getViewType()==FeedMenu.SectionItem.ViewType.SECTION) {
                returnType = item.isPay() ? ViewType.HEADER_PAY : ViewType.HEADER;
            } else {
                returnType = item.isPay() ? ViewType.HEADER_PAY_BG : ViewType.HEADER_BG;
            }
        } else if (boxType == ResponseFeed.Box.TYPE.AUTOPROMO) {
            returnType = ViewType.ITEM_AUTOPROMO;
        } else if (boxType == ResponseFeed.Box.TYPE.DIRETTA) {
            returnType = ViewType.ITEM_DIRETTA;
        } else if (item.getType() != null && item.getType() == ResponseFeed.Box.TYPE.NATIVE_ADV) {
            returnType = ViewType.ITEM_ADV;

        } else if (boxType == ResponseFeed.Box.TYPE.VIDEOGALLERY) {
            returnType = ViewType.ITEM_VIDEOGALLERY;
        } else if (boxType == ResponseFeed.Box.TYPE.PHOTOGALLERY) {
            returnType = ViewType.ITEM_PHOTOGALLERY;
        } else {

            // Fallback for the remaining boxes. The first item of any box except EDITORIALE,
            // EDICOLAOGGI and LIST is drawn as a header, so a paid lead item of a MYPLAY1 box
            // becomes HEADER_PAY.
            if (item.isFirst() && (boxType != ResponseFeed.Box.TYPE.EDITORIALE && boxType != ResponseFeed.Box.TYPE.EDICOLAOGGI && boxType != ResponseFeed.Box.TYPE.LIST  )) {
                returnType = item.isPay() ? ViewType.HEADER_PAY : ViewType.HEADER;
            } else if (item.isPay() && (boxType != ResponseFeed.Box.TYPE.EDITORIALE && boxType != ResponseFeed.Box.TYPE.EDICOLAOGGI)) {
                returnType = ViewType.ITEM_PAY;
            } else {

                if (boxType == ResponseFeed.Box.TYPE.EDITORIALE || boxType == ResponseFeed.Box.TYPE.EDICOLAOGGI) {
                    returnType = ViewType.ITEM_EDITORIALE;
                } else {

                    if (item.isFirst() && (boxType == ResponseFeed.Box.TYPE.MYPLAY1 || boxType == ResponseFeed.Box.TYPE.MYPLAY2 || boxType == ResponseFeed.Box.TYPE.MYPLAY3 || boxType == ResponseFeed.Box.TYPE.MIND)) {
                        returnType = ViewType.HEADER_LIST;
                    } else {
                        returnType = ViewType.ITEM;
                    }
                }
            }
        }



        return returnType;
    }

    @Override
    public int getItemCount() {
        // Returns 0 before setDataSet and after onDestroy, so RecyclerView asks for no rows while
        // the list is null.
        return dataSet != null ? dataSet.size() : 0;
    }

    public ResponseFeed.Box.Item getItem(int mPosition) {
        return dataSet.get(mPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Galleries receive their box and adapter position because the single gallery row stands
        // for every item in the box; all other rows receive just their item.
        ResponseFeed.Box.Item item = dataSet.get(position);
        int viewType = getItemViewType(position);
        ViewHolderContainer vhc = (ViewHolderContainer) holder;
        if (viewType == ViewType.ITEM_PHOTOGALLERY || viewType == ViewType.ITEM_VIDEOGALLERY) {
            vhc.bindView(item.getBox(), this.sectionItem, viewType, position);
        } else {
            vhc.bindView(item, this.sectionItem, viewType);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Releases the rows and the section item so the adapter holds no feed data; a later setDataSet
     * rebuilds both.
     */
    public void onDestroy(){
        DSLog.w(TAG,"Distrutto section adapter "+ adapterCount);
        // sectionItem is cleared only when a list exists, so a call before setDataSet changes
        // nothing.
        if(dataSet!=null) {
            dataSet.clear();
            dataSet=null;
            sectionItem = null;
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Every holder created in onCreateViewHolder is a ViewHolderContainer, so this cast holds
        // for holders from this adapter; the holder's recycleView runs before the superclass hook.
        ViewHolderContainer vhc = (ViewHolderContainer) holder;
        vhc.recycleView();
        super.onViewRecycled(holder);
    }

    /**
     * Integer ids returned by getItemViewType and matched in onCreateViewHolder. RecyclerView
     * pools holders by these ids, so each constant must stay distinct, or holders with different
     * layouts would be reused for one another.
     */
    public static class ViewType {

        public static final int HEADER = 0;
        public static final int ITEM_READALL = 3;
        public static final int ITEM = 1;
        public static final int ITEM_PAY = 2;
        public static final int ITEM_EDITORIALE = 4;
        public static final int ITEM_HEADER_EDITORIALE = 5;
        public static final int COVER_GALLERY = 6;
        public static final int ITEM_VIDEOGALLERY = 7;
        public static final int ITEM_PHOTOGALLERY = 8;
        public static final int ITEM_AUTOPROMO = 9;
        public static final int HEADER_BG = 10;
        public static final int HEADER_LIST = 11;
        public static final int ITEM_ADV = 12;
        public static final int ITEM_DIRETTA = 14;
        public static final int HEADER_PAY_BG =  15;
        public static final int HEADER_PAY =  16;


    }


}
