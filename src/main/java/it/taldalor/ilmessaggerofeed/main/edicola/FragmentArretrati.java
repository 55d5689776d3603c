/*
 * Shows the issues of one edition at a time in a grid, under a selector button that names the
 * edition. The Type argument picks the source: every edition of every newspaper in ConfigurationDB
 * for ARCHIVIO, or the editions of the application's back-issue Newsstand otherwise. loadEditions
 * rebuilds the list, and showEdition passes the selected edition to FragmentArretratiAdapter.
 * SpinnerActivity returns a choice by local broadcast, which editionReceiver stores in
 * selectedEdition. Deleting a downloaded issue through apriDialog reloads the list and keeps the
 * selection when it still fits.
 */
package it.taldalor.ilmessaggerofeed.main.edicola;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.Edition;
import it.taldalor.hydra.model.IssueUtilities;
import it.taldalor.hydra.model.Newspaper;
import it.taldalor.hydra.model.Newsstand;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.Splashscreen;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.utility.FileUtilities;

import java.io.File;
import java.util.LinkedList;

/**
 * Back issues (ARRETRATI, from the downloaded archive feed) or the downloaded issues (ARCHIVIO,
 * from ConfigurationDB, usable offline), one edition at a time.
 */
public class FragmentArretrati extends FragmentAuth {

    public enum Type {
        ARRETRATI, ARCHIVIO
    }

    private Type type;
    private LinkedList<Edition> editions = new LinkedList<>();
    /**
     * Index into editions, set by the edition selector.
     */
    private int selectedEdition = 0;
    private FragmentArretratiAdapter adapter;
    private View viewSelector;
    private TextView edicolaEdizione;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_arretrati, container, false);
        // A null type falls into the ARRETRATI branch both here and in loadEditions.
        type = (Type) getArguments().getSerializable(FragmentEdicola.ARGUMENT_TYPE);
        feedType = type == Type.ARCHIVIO ? FeedMenu.SectionItem.FeedType.ARCHIVIO : FeedMenu.SectionItem.FeedType.ARRETRATI;
        viewSelector = v.findViewById(R.id.btn_show_list);
        edicolaEdizione = viewSelector.findViewById(R.id.txt_edizione);
        viewSelector.setOnClickListener(view -> apriSpinnerEdizioni());

        RecyclerView list = v.findViewById(R.id.arretrati_list);
        // getSpanCount can be overridden to change the column count; the base grid has two
        // columns.
        list.setLayoutManager(new GridLayoutManager(getContext(), getSpanCount()));
        adapter = new FragmentArretratiAdapter(getActivity(), this, type, null);
        // A tapped issue goes to the inherited tryOpenIssue together with its edition and index.
        adapter.setAdapterListener((edition, issueIndex) -> tryOpenIssue(edition, issueIndex));
        list.setAdapter(adapter);

        // Paired with the unregister in onDestroyView, so the selection broadcast is heard only
        // while the view exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(editionReceiver, new IntentFilter("FILTER_EDITION_SELECTOR"));
        loadEditions();
        setHasOptionsMenu(true);
        return v;
    }

    protected int getSpanCount() {
        return 2;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edicola, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void loadEditions() {
        // The list is rebuilt from its source on every call, including after a delete.
        editions = new LinkedList<>();
        if (type == Type.ARCHIVIO) {
            for (Newspaper paper : new ConfigurationDB(getContext()).getNewspapers(getContext())) {
                editions.addAll(paper.getEditions());
            }
        } else {
            Newsstand arretrati = DSApplication.getInstance().getArretrati();
            // With no back-issue Newsstand available, the list stays empty and the selector is
            // hidden.
            if (arretrati != null) {
                editions.addAll(arretrati.getEditions());
            }
        }
        // A delete may remove the selected edition's last issue, and with it the edition.
        if (selectedEdition >= editions.size()) {
            // Example: with three editions and the third selected (index 2), removing it leaves
            // two, so the selection falls back to index 0.
            selectedEdition = 0;
        }
        viewSelector.setVisibility(editions.isEmpty() ? View.GONE : View.VISIBLE);
        showEdition();
    }

    private void showEdition() {
        // An empty list passes null to the adapter; the selector is hidden then, so its old text
        // is not seen.
        Edition edition = editions.isEmpty() ? null : editions.get(selectedEdition);
        if (edition != null) {
            // Edition descriptions are HTML, rendered here the same way SpinnerActivity renders
            // its rows.
            edicolaEdizione.setText(Html.fromHtml(edition.getEditionDescription()));
        }
        adapter.setEdition(edition);
        adapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver editionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is the position in the list that was sent to SpinnerActivity, which was built
            // from editions in the same order; a missing extra gives 0.
            selectedEdition = intent.getIntExtra("EDITION_SELECTED", 0);
            showEdition();
        }
    };

    private void apriSpinnerEdizioni() {
        Intent intent = new Intent(getActivity(), SpinnerActivity.class);
        // The LinkedList travels as a Serializable extra, and SpinnerActivity casts it back.
        intent.putExtra("EDITION_ITEMS", editions);
        // The chosen edition comes back through editionReceiver, not as an activity result.
        startActivityForResult(intent, 666);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    /**
     * After confirmation, removes the downloaded issue from ConfigurationDB and its folder
     * files/issues/newspaper/issue/edition/, then reloads the list.
     */
    void apriDialog(Context ctx, IssueUtilities issue) {
        Splashscreen.deleteIssue(ctx, (dialog, which) -> {
            // The database record goes first, then the folder, whose newspaper/issue/edition
            // layout is the one Search reads from. loadEditions then reads ConfigurationDB again.
            new ConfigurationDB(ctx).deleteDownloadedIssue(issue);
            FileUtilities.deleteFileOrFolder(new File(ctx.getFilesDir(),
                    "issues/" + issue.getNewspaper() + "/" + issue.getIssue() + "/" + issue.getEdition()));
            loadEditions();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The unregister runs after super; getContext still works here because the fragment is
        // still attached.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(editionReceiver);
    }
}
