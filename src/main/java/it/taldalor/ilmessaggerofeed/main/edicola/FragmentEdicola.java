/*
 * Shows the newsstand screen: the cover and description of the first issue of the selected
 * edition, plus an edition selector. Data comes from DSApplication's NewsstandContainer, and the
 * Type argument picks the regular or the special newsstand. selectedEdition is the shared index
 * read by the cover, the selector label, cover taps and reloadCheckAuth. The selector opens
 * SpinnerActivity, and a new index arrives as a local broadcast that updates the field and redraws
 * the view. Tapping the cover sends issue 0 of the selected edition through
 * FragmentAuth.tryOpenIssue. The broadcast receiver is registered in onCreateView and unregistered
 * in onDestroyView.
 */
package it.taldalor.ilmessaggerofeed.main.edicola;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import it.taldalor.Config;
import it.taldalor.hydra.model.Edition;
import it.taldalor.hydra.model.IssueUtilities;
import it.taldalor.hydra.model.Newsstand;
import it.taldalor.hydra.model.NewsstandContainer;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.statistiche.DSAnalytics;
import it.taldalor.utility.AnimationUtilities;
import it.taldalor.utility.Utilities;
import it.taldalor.utility.network.NetworkUtilities;
import it.elemedia.webtrekk.WebtrekkHandler;

public class FragmentEdicola extends FragmentAuth {

    /**
     * Bundle key whose value must be a serialized Type.
     */
    public static final String ARGUMENT_TYPE = "EDICOLA_TYPE";

    public enum Type {
        SPECIALI, EDICOLA
    }

    private View viewSelector;
    private ImageView edicolaCover;
    private TextView messageError;
    private TextView edicolaEdizione;
    private TextView edicolaIssue;

    private ProgressBar progressBarEdicola;
    private Newsstand newsstandEdicola;
    /**
     * Index into newsstandEdicola's editions; 0, the first edition, until a broadcast changes it.
     */
    private int selectedEdition = 0;

    /**
     * Used when the fragment has no arguments.
     */
    private Type type = Type.EDICOLA;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edicola, container, false);
        edicolaCover = v.findViewById(R.id.edicola_cover);
        viewSelector = v.findViewById(R.id.btn_show_list);
        edicolaEdizione = viewSelector.findViewById(R.id.txt_edizione);
        edicolaIssue = v.findViewById(R.id.edicola_issue);
        messageError = v.findViewById(R.id.speciali_error);
        progressBarEdicola = v.findViewById(R.id.progressBarEdicola);
        NewsstandContainer newsstandContainer = DSApplication.getInstance().getNewsstandContainer();
        feedType = FeedMenu.SectionItem.FeedType.EDICOLA;

        // With no container, the cover and selector get no listeners and no receiver is
        // registered.
        if (newsstandContainer != null) {
            if (getArguments() != null) {
                // If the key is missing this yields null, so neither branch below runs and
                // newsstandEdicola stays null.
                type = (Type) getArguments().getSerializable(ARGUMENT_TYPE);
            }

            if (type == Type.EDICOLA) {
                // The gdd newsstand is used only when the first issue of its first edition is
                // visible; otherwise the regular edicola is shown.
                if (newsstandContainer.getGdd() != null && newsstandContainer.getGdd().getEditions().getFirst().getIssues().getFirst().isVisible()) {
                    newsstandEdicola = newsstandContainer.getGdd();
                } else {
                    newsstandEdicola = newsstandContainer.getEdicola();
                }
            } else if (type == Type.SPECIALI) {
                // The specials list depends on whether the screen is a normal size.
                newsstandEdicola = newsstandContainer.getSpeciali(Utilities.isNormalScreen(getActivity()));
            }

            viewSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    apriSpinnerEdizioni();
                }
            });

            if (newsstandEdicola != null) {
                // If the editions list is empty, get(0) throws and the selector is hidden. The
                // selector therefore shows only when there is at least one edition.
                try {
                    edicolaEdizione.setText(newsstandEdicola.getEditions().get(0).getEditionDescription());
                } catch (Exception e) {
                    viewSelector.setVisibility(View.GONE);
                }
            } else {
                viewSelector.setVisibility(View.GONE);
            }
            // With a null newsstand this shows the error message and hides the progress bar.
            setEdicolaCover();
            edicolaCover.setOnClickListener(coverOnClickListener);

            IntentFilter filter = new IntentFilter("FILTER_EDITION_SELECTOR");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(editionReceiver, filter);
        }

        WebtrekkHandler.trackView(getActivity(), "EDICOLA", "SMARTPHONE.APERTURA");
        DSAnalytics.openEdicola(getContext());
        // When the connection dialog's button is clicked, the cover is loaded again.
        checkConnection((dialog, which) -> {
            setEdicolaCover();
        });
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edicola, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private View.OnClickListener coverOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnimationUtilities.fadeIn(v);
            // Opens the same issue whose cover is shown, issue 0 of the selected edition.
            if (newsstandEdicola != null) {
                Edition editionSelected = newsstandEdicola.getEditions().get(selectedEdition);
                tryOpenIssue(editionSelected, 0);
            }
        }
    };

    private BroadcastReceiver editionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra falls back to 0, the first edition.
            selectedEdition = intent.getIntExtra("EDITION_SELECTED", 0);
            setEdicolaCover();
            setEdicolaEdizione();
        }
    };

    private void setEdicolaCover() {
        try {
            if (newsstandEdicola != null) {
                // Any exception, such as a stale index, is only printed, so the previous cover and
                // text stay on screen.
                IssueUtilities issue = newsstandEdicola.getEditions().get(selectedEdition).getIssues().getFirst();
                NetworkUtilities.getCoverPicasso(edicolaCover.getContext()).load(Uri.parse(Config.getUrlDeploy(getContext()) + issue.getCoverHigh()))
                        .into(edicolaCover);
                edicolaIssue.setText(Html.fromHtml(issue.getIssueDescription()));
            } else {
                messageError.setVisibility(View.VISIBLE);
                progressBarEdicola.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setEdicolaEdizione() {
        Edition edition = newsstandEdicola.getEditions().get(selectedEdition);
        edicolaEdizione.setText(Html.fromHtml(edition.getEditionDescription()));
    }

    private void apriSpinnerEdizioni() {
        Intent intent = new Intent(getActivity(), SpinnerActivity.class);
        // The whole editions list is sent so the picker can show every edition. The chosen index
        // comes back through the broadcast, not through an activity result, which this class does
        // not handle.
        intent.putExtra("EDITION_ITEMS", newsstandEdicola.getEditions());
        startActivityForResult(intent, 666);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    @Override
    public void reloadCheckAuth() {
        // Unlike the base version, this runs the paywall check again for issue 0 of the selected
        // edition.
        checkAuth(newsstandEdicola.getEditions().get(selectedEdition), 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration made in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(editionReceiver);
    }

}
