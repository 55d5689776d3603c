/*
 * Shows one page of the multimedia pager: the feed of one section item as a list of news rows.
 * Pages download lazily through a static current position shared by every instance.
 * initItemPosition sets it and broadcasts FILTER_ITEM_POSITION. Each live page then checks whether
 * it is the current one and has no feed yet. Destroying the view drops the feed and cancels the
 * request, so a recreated page downloads again when it becomes current.
 */
package it.taldalor.ilmessaggerofeed.main.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.Config;
import it.taldalor.downloader.DownloadJSONCached;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemNews;

import java.util.LinkedList;

/**
 * The page of one multimedia item: its feed, downloaded when the page becomes current, as a list
 * whose entries open like feed items.
 */
public class MultimediaFragment extends Fragment {

    /**
     * Local broadcast action that wakes every page registered in onCreateView after the position
     * changes.
     */
    private static final String FILTER_ITEM_POSITION = "MULTIMEDIA_ITEM_POSITION";
    private static final String ARG_SECTION_ITEM = "SECTION_ITEM";
    private static final String ARG_ITEM_POSITION = "ITEM_POSITION";

    /**
     * The current page, kept for pages created after the signal was sent.
     */
    private static int currentPosition = 0;

    private FeedMenu.SectionItem mSectionItem;
    /**
     * Index of this page in the pager, compared with currentPosition.
     */
    private int mPosition;
    private View progressBar;
    private TextView txtError;
    /**
     * Non-null while a request runs or after one succeeded. parseError resets it so a retry can
     * start.
     */
    private DownloadJSONCached downloadJSON;
    /**
     * Set on success. While non-null it blocks any further download for this view.
     */
    private ResponseFeed responseFeed;
    /**
     * The items of every box in the response, flattened in order into one list.
     */
    private final LinkedList<ResponseFeed.Box.Item> items = new LinkedList<>();

    private final RecyclerView.Adapter<ViewHolderItemNews> adapter = new RecyclerView.Adapter<ViewHolderItemNews>() {
        @NonNull
        @Override
        public ViewHolderItemNews onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolderItemNews(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_multimedia_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolderItemNews holder, int position) {
            holder.bindView(items.get(position), mSectionItem, ViewHolderItemNews.TYPE_ITEM);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    private final BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownload();
        }
    };

    /**
     * Example: with pages 0, 1 and 2 alive, calling this with 1 makes only page 1 start a
     * download. A page 1 created later matches on its own in onCreateView.
     */
    public static void initItemPosition(Context context, int position) {
        currentPosition = position;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FILTER_ITEM_POSITION));
    }

    /**
     * Stores the section item and the page index as arguments, so they survive the fragment being
     * recreated.
     */
    static MultimediaFragment newInstance(FeedMenu.SectionItem item, int position) {
        MultimediaFragment fragment = new MultimediaFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SECTION_ITEM, item);
        args.putInt(ARG_ITEM_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multimedia_page, container, false);
        mSectionItem = (FeedMenu.SectionItem) requireArguments().getSerializable(ARG_SECTION_ITEM);
        mPosition = requireArguments().getInt(ARG_ITEM_POSITION);
        progressBar = rootView.findViewById(R.id.multimedia_progress);
        txtError = rootView.findViewById(R.id.multimedia_error);
        RecyclerView recyclerView = rootView.findViewById(R.id.multimedia_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        // Registered before the first check so a change of page after this point still reaches
        // this instance. onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(inflater.getContext()).registerReceiver(positionReceiver, new IntentFilter(FILTER_ITEM_POSITION));
        checkDownload();
        return rootView;
    }

    /**
     * Only the current page downloads, once; a failed download is retried when it is current again.
     */
    private void checkDownload() {
        // Example: current page 2, this page 2, no feed and no request: it downloads. The same
        // page after success, or while a request runs, does nothing.
        if (mPosition == currentPosition && responseFeed == null && downloadJSON == null) {
            startDownload();
        }
    }

    private void startDownload() {
        progressBar.setVisibility(View.VISIBLE);
        txtError.setVisibility(View.GONE);
        downloadJSON = new DownloadJSONCached(getActivity(), Config.getUrlFeed(getContext()),
                Config.getParamsFeedRead(getActivity(), mSectionItem.getAction(), mSectionItem.getFeedTypeValue()), new ResponseFeed());
        downloadJSON.setiParser(new IParser() {
            @Override
            public void parseCompleted(Object result) {
                responseFeed = (ResponseFeed) result;
                progressBar.setVisibility(View.GONE);
                items.clear();
                // A response without boxes leaves the list empty but still counts as downloaded.
                if (responseFeed.getBoxes() != null) {
                    for (ResponseFeed.Box box : responseFeed.getBoxes()) {
                        items.addAll(box.getItems());
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void parseError(boolean noConnection) {
                // Clearing the request lets the next broadcast for this position retry.
                downloadJSON = null;
                progressBar.setVisibility(View.GONE);
                txtError.setText(noConnection ? R.string.connection_error : R.string.service_error);
                txtError.setVisibility(View.VISIBLE);
            }
        });
        downloadJSON.start();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(positionReceiver);
        if (downloadJSON != null) {
            downloadJSON.onDestroy();
            downloadJSON = null;
        }
        // Dropping the feed means a recreated view downloads afresh instead of showing an empty
        // list.
        responseFeed = null;
        items.clear();
        super.onDestroyView();
    }
}
