/*
 * Binds the tablet feed's section header row, choosing a label from the section's view type and an
 * icon from the box's view type. It stores the bound item as the row's tag so that one shared
 * click listener can read it back. Clicking a photo or video gallery header sends a local
 * FILTER_OPEN_MULTIMEDIA broadcast; any other header looks up its section by box name and, when
 * found, sends FILTER_READ_ALL.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist.tabletholder;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItem;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemReadAll;
import it.taldalor.utility.AnimationUtilities;
import it.taldalor.utility.DSLog;

import java.util.LinkedList;

public class ViewHolderHeaderTablet extends ViewHolderItem {

    private static final String TAG = "ViewHolderItemNews";

    private ImageView imgHeader;
    private TextView txtSectionHeader;

    public ViewHolderHeaderTablet(View itemView) {
        super(itemView);
        txtSectionHeader = itemView.findViewById(R.id.item_section_header);
        imgHeader = itemView.findViewById(R.id.img_icon_msg);
    }

    /**
     * The list and box overloads draw nothing here; this holder shows content only through the
     * item overload.
     */
    @Override
    public void bindView(LinkedList<ResponseFeed.Box.Item> dataSetHeader, FeedMenu.SectionItem sectionItem, int viewType) {
    }

    @Override
    public void bindView(ResponseFeed.Box box, FeedMenu.SectionItem sectionItem, int viewType) {
    }

    @Override
    public void bindView(ResponseFeed.Box box, FeedMenu.SectionItem sectionItem, int viewType, int position) {
    }

    @Override
    public void bindView(ResponseFeed.Box.Item item, FeedMenu.SectionItem sectionItem, int viewType) {
        // Pay sections get a fixed label in the accent colour at article size, applied as pixels
        // because getDimension returns px; other sections show the box description.
        if (sectionItem.getViewType() == FeedMenu.SectionItem.ViewType.SECTION_PAY) {
            txtSectionHeader.setText("In Edicola");
            txtSectionHeader.setTextColor(txtSectionHeader.getResources().getColor(R.color.colorAccent));
            txtSectionHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSectionHeader.getResources().getDimension(R.dimen.article_text_size));
            txtSectionHeader.setVisibility(View.VISIBLE);
        } else {
            txtSectionHeader.setText(item.getBox().getDescription());
            txtSectionHeader.setVisibility(View.VISIBLE);
        }
        // This resets the icon to visible first, because a recycled holder may still be GONE from
        // an earlier bind where no icon applied.
        imgHeader.setVisibility(View.VISIBLE);
        if (item.getBox().getView() == ResponseFeed.Box.TYPE.EDICOLAOGGI) {
            imgHeader.setImageResource(R.drawable.ic_nav_messaggero);
        } else if (item.getBox().getView() == ResponseFeed.Box.TYPE.MYPLAY1) {
            // The branded icons replace the label, and INVISIBLE keeps the label's space so the
            // row does not shift.
            txtSectionHeader.setVisibility(View.INVISIBLE);
            imgHeader.setImageResource(R.drawable.ic_nav_messaggero_myplay1);
        } else if (item.getBox().getView() == ResponseFeed.Box.TYPE.MYPLAY2) {
            txtSectionHeader.setVisibility(View.INVISIBLE);
            imgHeader.setImageResource(R.drawable.ic_nav_messaggero_myplay2);
        } else if (item.getBox().getView() == ResponseFeed.Box.TYPE.MYPLAY3) {
            txtSectionHeader.setVisibility(View.INVISIBLE);
            imgHeader.setImageResource(R.drawable.ic_nav_messaggero_myplay3);
        } else if (item.getBox().getView() == ResponseFeed.Box.TYPE.MIND) {
            txtSectionHeader.setVisibility(View.INVISIBLE);
            imgHeader.setImageResource(R.drawable.ic_nav_messaggero_mind);
        } else if (hasReadAll(sectionItem, item.getBox())) {
            imgHeader.setImageResource(R.drawable.freccia_leggi_tutte);
        } else {
            imgHeader.setVisibility(View.GONE);
        }

        // The tag is reset on every bind so that a click sees the current item rather than one
        // left over from reuse.
        setOnClickListener(itemView, item);
    }

    /**
     * Galleries always qualify. Any other box must be a SECTION or HEADER shown in a HOMEPAGE or
     * MY_HOMEPAGE section and must have a menu. So a SECTION box with a menu gives true on the
     * home page but false inside any other section.
     */
    public static boolean hasReadAll(FeedMenu.SectionItem sectionItem, ResponseFeed.Box box) {
        if (box.getView() == ResponseFeed.Box.TYPE.PHOTOGALLERY || box.getView() == ResponseFeed.Box.TYPE.VIDEOGALLERY) {
            return true;
        }

        boolean isHome = sectionItem.getViewType() == FeedMenu.SectionItem.ViewType.HOMEPAGE || sectionItem
                .getViewType() == FeedMenu.SectionItem.ViewType.MY_HOMEPAGE;
        boolean isSection = (box.getView() == ResponseFeed.Box.TYPE.SECTION || box.getView() == ResponseFeed.Box.TYPE.HEADER) && isHome;

        return isSection && box.hasMenu();
    }

    @Override
    public void recycleView() {
        // Clearing the tag and listener stops a recycled row from opening the item it showed
        // before.
        itemView.setTag(null);
        itemView.setOnClickListener(null);
    }

    private void setOnClickListener(View view, ResponseFeed.Box.Item item) {
        view.setTag(item);
        view.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            AnimationUtilities.rippleFeedback(v);
            // The item comes from the tag set at bind time, so this one listener instance serves
            // every bind of the holder.
            ResponseFeed.Box.Item itemClicked = (ResponseFeed.Box.Item) v.getTag();
            if (itemClicked.getBox().getView() == ResponseFeed.Box.TYPE.PHOTOGALLERY || itemClicked.getBox().getView() == ResponseFeed.Box.TYPE.VIDEOGALLERY) {
                Intent intent = new Intent("FILTER_OPEN_MULTIMEDIA");
                if (itemClicked.getBox().getView() == ResponseFeed.Box.TYPE.VIDEOGALLERY) {
                    // The receiver gets the box's view string plus an isVideo flag that tells
                    // video galleries from photo galleries.
                    intent.putExtra("box", itemClicked.getBox().getViewString());
                    intent.putExtra("isVideo", true);
                } else if (itemClicked.getBox().getView() == ResponseFeed.Box.TYPE.PHOTOGALLERY) {
                    intent.putExtra("box", itemClicked.getBox().getViewString());
                    intent.putExtra("isVideo", false);
                }
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
            } else {
                DSLog.d(TAG, String.format("OnItemClick Item %s", itemClicked.getBox().getName()));
                String boxName = itemClicked.getBox().getName();
                // The lookup returns the section, the sub-section and the position in slots 0, 1
                // and 2. It returns null when no section matches the box name, and then nothing is
                // sent.
                Object[] result = ViewHolderItemReadAll.searchSectionItem(v.getContext(), boxName);
                if (result != null) {
                    Intent intent = new Intent("FILTER_READ_ALL");
                    intent.putExtra("SECTION_ITEM", (FeedMenu.SectionItem) result[0]);
                    intent.putExtra("SUB_SECTION_ITEM", (FeedMenu.SectionItem) result[1]);
                    intent.putExtra("SECTION_POSITION", (int) (result[2]));

                    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                }
            }
        }
    };
}
