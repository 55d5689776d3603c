/*
 * Turns a list of feed boxes into tablet rows for a RecyclerView, then builds and binds a view for
 * each row. setDataSet must run first. It splits each box into LayoutTablet rows tagged with a
 * view type, and getItemViewType, onCreateViewHolder and onBindViewHolder all read those rows by
 * position. Row heights are stretched on wide screens by a scale kept in static fields, which
 * every instance shares. Bound multi-item rows are tracked by position so scrollStop can rebind
 * them, and onDestroy drops the data so the item count falls to zero.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.ViewHolderAutopromo;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.ViewHolderDiretta;
import it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder.LayoutTablet;
import it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder.ViewHolderGalleryTablet;
import it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder.ViewHolderHeaderTablet;
import it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder.ViewHolderLayoutTablet;
import it.taldalor.utility.Utilities;

import java.util.HashMap;
import java.util.LinkedList;

public class SectionAdapterTablet extends RecyclerView.Adapter {

    private final static String TAG = SectionAdapterTablet.class.getSimpleName();

    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder, so each number
     * must stay distinct from the others.
     */
    public static final int VIEWTYPE_HEADER = 1;
    public static final int VIEWTYPE_GALLERY = 2;

    public static final int VIEWTYPE_AUTOPROMO = 9;
    public static final int VIEWTYPE_DIRETTA = 10;

    public static final int VIEWTYPE_OPENING = 11;
    public static final int VIEWTYPE_OPENING_PAY = 12;
    public static final int VIEWTYPE_OPENING_2 = 13;
    public static final int VIEWTYPE_OPENING_2_PAY = 14;

    /**
     * Column row types for rows of 5 down to 1 items, picked by getLayoutViewType from a row's
     * item count.
     */
    public static final int VIEWTYPE_ITEMS_COL_4_5 = 4;
    public static final int VIEWTYPE_ITEMS_COL_4_4 = 5;
    public static final int VIEWTYPE_ITEMS_COL_4_3 = 6;
    public static final int VIEWTYPE_ITEMS_COL_4_2 = 7;
    public static final int VIEWTYPE_ITEMS_COL_4_1 = 8;

    private LinkedList<Integer> layout_2 = new LinkedList<>();
    /**
     * Flips each time a five-item row holder is created, choosing which of its two layouts the
     * next one inflates.
     */
    private boolean left = false;

    private int numColumn;
    private LinkedList<LayoutTablet> dataSet;
    private FeedMenu.SectionItem sectionItem;

    /**
     * Holders of bound multi-item rows, keyed by adapter position. onBindViewHolder fills it,
     * onViewRecycled removes entries one by one, and scrollStop walks it.
     */
    private HashMap<Integer, RecyclerView.ViewHolder> viewHolderHashMap = new HashMap<>();

    /**
     * Cached across all adapter instances, where -1 means not yet computed. It is also recomputed
     * whenever the screen's y size differs from lastScreenSize.y.
     */
    private static double heightScale = -1;
    private static Point lastScreenSize;
    /**
     * The scale rises above 1 only when x over y exceeds 1.3, and is then that ratio minus 0.3.
     * For example, 1920 by 1200 gives 1.6 and a scale of 1.3, while 1200 by 1920 gives 0.625 and a
     * scale of 1.
     */
    private double getHeightScale(Context context){
        Point screenSize = Utilities.getScreenSize(context);
        if(heightScale == -1 || (lastScreenSize==null||lastScreenSize.y!=screenSize.y)){

            double aspectRatio = ((double)screenSize.x/(double)screenSize.y);
            if(aspectRatio > 1.3)
                heightScale = (aspectRatio-0.3);
            else
                heightScale = 1;
            lastScreenSize = screenSize;
        }

        return heightScale;
    }

    /**
     * Leaves the inflated size untouched when the scale is 1. Otherwise it replaces the root's
     * params with full-width LinearLayout params whose height is the dimension times the scale, so
     * a 200px dimension at 1.3 becomes 260px. Margins or weights from the XML don't carry over.
     */
    private void setViewScale(Context context, View view, int dimension){
        double scale = getHeightScale(context);
        if(scale!=1){
            float scaledHeight = (float)(context.getResources().getDimension(dimension)*scale);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(scaledHeight)));
        }
    }

    /**
     * Resizes three children of an opening layout. Both image views get the scaled image height
     * with no margin, and the header view gets the scaled header height with its top margin scaled
     * too.
     */
    private void setViewScaleHeader(Context context, View view){
        double scale = getHeightScale(context);
        if(scale!=1){
            setViewHeaderItem(context, view, R.id.item_placeholder, R.dimen.layout_header_img, 0);
            setViewHeaderItem(context, view, R.id.item_img, R.dimen.layout_header_img, 0);
            setViewHeaderItem(context, view, R.id.item_header, R.dimen.layout_header, (int)(context.getResources().getDimension(R.dimen.layout_header_margin)*scale)
            );
        }
    }

    /**
     * Reads the static heightScale directly instead of calling getHeightScale, so it depends on
     * the caller having just computed it, as setViewScaleHeader does.
     */
    private void setViewHeaderItem(Context context, View view, int viewId, int dimension, int margin){
        float scaledHeight = (float)(context.getResources().getDimension(dimension)*heightScale);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,  (int)scaledHeight
                );
        params.setMargins(0,margin,0,0);
        view.findViewById(viewId).setLayoutParams(params);
    }

    /**
     * The opening and column types fall through to a ViewHolderLayoutTablet built at the end with
     * the view type. Gallery, autopromo, VIEWTYPE_DIRETTA and header types get their own holder
     * classes.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int mViewType) {

        View view = null;
        RecyclerView.ViewHolder holder = null;

        if (mViewType == VIEWTYPE_OPENING) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_header_bg, parent, false);
            setViewScaleHeader(parent.getContext(), view);
        } else if (mViewType == VIEWTYPE_OPENING_PAY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_header_bg_pay, parent, false);
            setViewScaleHeader(parent.getContext(), view);
        } else if (mViewType == VIEWTYPE_OPENING_2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_header_bg2, parent, false);
            setViewScaleHeader(parent.getContext(), view);
        } else if (mViewType == VIEWTYPE_OPENING_2_PAY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_list_item_header_bg2_pay, parent, false);
            setViewScaleHeader(parent.getContext(), view);
        } else if(mViewType==VIEWTYPE_ITEMS_COL_4_5){
            int mLayoutRes = R.layout.layout4col_5;
            if(left){
                mLayoutRes = R.layout.layout4col_5_right;
            }
            view = LayoutInflater.from(parent.getContext()).inflate(mLayoutRes, parent, false);
            view.setTag(left);
            left = !left;
            setViewScale(parent.getContext(), view, R.dimen.layout_row2_5_height);
        } else if(mViewType==VIEWTYPE_ITEMS_COL_4_4){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout4col_4, parent, false);
            setViewScale(parent.getContext(), view, R.dimen.layout_row1_4_height);
        } else if(mViewType==VIEWTYPE_ITEMS_COL_4_3){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout4col_3, parent, false);
            setViewScale(parent.getContext(), view, R.dimen.layout_row1_3_height);
        } else if(mViewType==VIEWTYPE_ITEMS_COL_4_2){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout4col_2, parent, false);
            setViewScale(parent.getContext(), view, R.dimen.layout_row1_4_height);
        } else if(mViewType==VIEWTYPE_ITEMS_COL_4_1){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout4col_1, parent, false);
            setViewScale(parent.getContext(), view, R.dimen.layout_row1_1_height);
        } else if(mViewType== VIEWTYPE_GALLERY){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_gallery, parent, false);
            holder = new ViewHolderGalleryTablet(view, sectionItem);
        } else if(mViewType==VIEWTYPE_AUTOPROMO){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_autopromo, parent, false);
            holder = new ViewHolderAutopromo(view);
        } else if(mViewType==VIEWTYPE_DIRETTA){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_diretta, parent, false);
            holder = new ViewHolderDiretta(view);
        } else if(mViewType==VIEWTYPE_HEADER){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sectionlist_header_list, parent, false);
            holder = new ViewHolderHeaderTablet(view);
        }


        // A null holder here means an opening or column type, which all share
        // ViewHolderLayoutTablet.
        if(holder==null) {
            return new ViewHolderLayoutTablet(view, mViewType, sectionItem);
        } else {
            return holder;
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Only ViewHolderLayoutTablet holders are ever put in the map, so only they are cleared
        // and removed, keyed by their current adapter position.
        if(holder instanceof ViewHolderLayoutTablet) {
            ((ViewHolderLayoutTablet)holder).clear();
            viewHolderHashMap.remove(holder.getAdapterPosition());
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Each row carries the view type that setDataSet gave it. The -1 branch is reached only
        // with no data, when getItemCount is already 0.
        if(dataSet!=null) {
            return dataSet.get(position).getType();
        } else {
            return -1;
        }
    }

    public LayoutTablet getItem(int position){
        if(dataSet!=null) {
            return dataSet.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Multi-item rows receive the whole row and are recorded for scrollStop. The single-item
        // types bind the first item of their row, and the gallery gets that item's box plus the
        // position.
        if(holder instanceof ViewHolderLayoutTablet ) {
            ((ViewHolderLayoutTablet) holder).bindView(getItem(position));
            viewHolderHashMap.put(holder.getAdapterPosition(), holder);
        } else if(holder instanceof ViewHolderAutopromo ){
            ((ViewHolderAutopromo) holder).bindView(dataSet.get(position).getItems().getFirst(), sectionItem, 0);
        } else if(holder instanceof ViewHolderDiretta ){
            ((ViewHolderDiretta) holder).bindView(dataSet.get(position).getItems().getFirst(), sectionItem, 0);
        } else if(holder instanceof ViewHolderHeaderTablet ){
            ((ViewHolderHeaderTablet) holder).bindView(dataSet.get(position).getItems().getFirst(),  sectionItem, 0);
        } else if(holder instanceof ViewHolderGalleryTablet ){
            ((ViewHolderGalleryTablet) holder).initView( dataSet.get(position).getItems().getFirst().getBox(), position);
        }
    }

    /**
     * Rebinds every tracked row with the no-argument bindView. The cast holds because
     * onBindViewHolder stores only ViewHolderLayoutTablet holders.
     */
    public void scrollStop(){
        for(Integer k : viewHolderHashMap.keySet()){
            ((ViewHolderLayoutTablet)viewHolderHashMap.get(k)).bindView();
        }
    }

    public void clear(){

    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public void onDestroy(){
        // Emptying and nulling the rows makes getItemCount return 0 until setDataSet builds new
        // ones.
        if(dataSet !=null) {
            dataSet.clear();
            dataSet = null;
            sectionItem = null;
        }
    }

    @Override
    public int getItemCount() {
        if(dataSet !=null) {
            return dataSet.size();
        } else {
            return 0;
        }
    }

    public void setNumColumn(int mNumColumn){
        numColumn = mNumColumn;
    }

    /**
     * Builds every row into a fresh list and swaps it in only at the end. Nothing here notifies
     * the RecyclerView, so the caller has to refresh it.
     */
    public void setDataSet(@NonNull LinkedList<ResponseFeed.Box> boxes, FeedMenu.SectionItem mSectionItem, Context context){

        sectionItem = mSectionItem;

        LinkedList<LayoutTablet> mDataSet = new LinkedList<>();
        int numberOfSection = boxes.size();

        for(int k=0; k<numberOfSection; k++) {
            ResponseFeed.Box module = boxes.get(k);
            int itemsSize = 0;

            // When hasHeader holds, a single-item header row comes first, filled from offset 0 of
            // the box.
            if(hasHeader(module)) {
                LayoutTablet row = new LayoutTablet(1, VIEWTYPE_HEADER);
                row.addItems(module, 0);
                mDataSet.add(row);
            }

            // Gallery, autopromo and VIEWTYPE_DIRETTA boxes each become one single-cell row.
            // itemsSize is 0 here and stays 0 throughout the loop.
            if (module.getView() == ResponseFeed.Box.TYPE.VIDEOGALLERY || module.getView() == ResponseFeed.Box.TYPE.PHOTOGALLERY) {
                LayoutTablet row = new LayoutTablet(1, VIEWTYPE_GALLERY);
                row.addItems(module, itemsSize);
                mDataSet.add(row);

            } else if (module.getView() == ResponseFeed.Box.TYPE.AUTOPROMO) {
                LayoutTablet row = new LayoutTablet(1, VIEWTYPE_AUTOPROMO);
                row.addItems(module, itemsSize);
                mDataSet.add(row);

            } else if (module.getView() == ResponseFeed.Box.TYPE.DIRETTA) {
                LayoutTablet row = new LayoutTablet(1, VIEWTYPE_DIRETTA);
                row.addItems(module, itemsSize);
                mDataSet.add(row);

            } else {

                int numItems = module.getItems().size();
                // items are consumed in order: the offset is the count already placed in rows
                int totalItems = numItems;

                // HEADER boxes open with a wide row: three items if there are more than two, two
                // if there are exactly two, otherwise one single-column row. The pay variant is
                // chosen when the first item is pay and the section itself is not SECTION_PAY.
                if (module.getView() == ResponseFeed.Box.TYPE.HEADER) {
                    if (module.getItems().size() > 2) {
                        LayoutTablet row;
                        int numPer = 3;
                        if(module.getItems().getFirst().isPay()
                                && sectionItem.getViewType() != FeedMenu.SectionItem.ViewType.SECTION_PAY) {
                            row = new LayoutTablet(numPer, VIEWTYPE_OPENING_PAY);
                        }
                        else{
                            row = new LayoutTablet(numPer, VIEWTYPE_OPENING);
                        }

                        row.addItems(module, itemsSize+(totalItems-numItems));

                        mDataSet.add(row);
                        numItems -= numPer;

                    } else if (module.getItems().size() > 1) {

                        LayoutTablet row;
                        int numPer = 2;
                        if(module.getItems().getFirst().isPay()
                                && sectionItem.getViewType() != FeedMenu.SectionItem.ViewType.SECTION_PAY) {
                            row = new LayoutTablet(numPer, VIEWTYPE_OPENING_2_PAY);
                        }
                        else{
                            row = new LayoutTablet(numPer, VIEWTYPE_OPENING_2);
                        }

                        row.addItems(module, itemsSize+(totalItems-numItems));

                        mDataSet.add(row);
                        numItems -= numPer;

                    } else {

                        LayoutTablet row = new LayoutTablet(1, getLayoutViewType(1));
                        row.addItems(module, itemsSize+(totalItems-numItems));

                        mDataSet.add(row);

                        numItems -= 1;
                    }
                }

                // Remaining items go in rows of five, with the leftover count placed first in a
                // shorter row. For 13 items that gives a row of 3 at offset 0, then rows of 5 at
                // offsets 3 and 8. A HEADER box of 10 gives the opening 3, a row of 2 at offset 3
                // and a row of 5 at offset 5.
                int numFor = 5;
                int rest = numItems%numFor;

                if (rest > 0) {
                    LayoutTablet row = new LayoutTablet(rest, getLayoutViewType(rest));
                    row.addItems(module, itemsSize+ (totalItems-numItems));
                    mDataSet.add(row);
                    numItems -= rest;
                }

                // Once the remainder is taken out, numItems is a multiple of five, so numRows is
                // exact and each pass moves the offset on by five.
                int numRows = numItems / numFor;
                if (numRows > 0) {
                    for (int j = 0; j < numRows; j++) {

                        LayoutTablet row = new LayoutTablet(numFor, getLayoutViewType(numFor));
                        row.addItems(module, itemsSize+(totalItems-numItems));

                        mDataSet.add(row);
                        numItems -= numFor;
                    }
                }
            }
        }
        dataSet = mDataSet;
    }

    /**
     * True for the listed box types. It is also true for every box when the section is SECTION_PAY
     * or MY_HOMEPAGE, whatever the box type. It reads sectionItem, which setDataSet assigns before
     * its loop.
     */
    private boolean hasHeader(ResponseFeed.Box box) {

        return ( box.getView() == ResponseFeed.Box.TYPE.SECTION
                || box.getView() == ResponseFeed.Box.TYPE.LIST
                || box.getView() == ResponseFeed.Box.TYPE.EDITORIALE
                || box.getView() == ResponseFeed.Box.TYPE.EDICOLAOGGI
                || sectionItem.getViewType() == FeedMenu.SectionItem.ViewType.SECTION_PAY
                || sectionItem.getViewType() == FeedMenu.SectionItem.ViewType.MY_HOMEPAGE

                || box.getView() == ResponseFeed.Box.TYPE.VIDEOGALLERY
                || box.getView() == ResponseFeed.Box.TYPE.PHOTOGALLERY

                || box.getView() == ResponseFeed.Box.TYPE.MYPLAY1
                || box.getView() == ResponseFeed.Box.TYPE.MYPLAY2
                || box.getView() == ResponseFeed.Box.TYPE.MYPLAY3
                || box.getView() == ResponseFeed.Box.TYPE.MIND
        );
    }

    /**
     * Counts outside 1 to 5 give -1. setDataSet passes only 1, a remainder of 1 to 4 after
     * dividing by five, or 5, so every row gets a column type.
     */
    private int getLayoutViewType(int layoutNum) {
        switch (layoutNum) {

            case 5:
                return VIEWTYPE_ITEMS_COL_4_5;

            case 4:
                return VIEWTYPE_ITEMS_COL_4_4;

            case 3:
                return VIEWTYPE_ITEMS_COL_4_3;

            case 2:
                return VIEWTYPE_ITEMS_COL_4_2;

            case 1:
                return VIEWTYPE_ITEMS_COL_4_1;

            default:
                return -1;
        }
    }


}
