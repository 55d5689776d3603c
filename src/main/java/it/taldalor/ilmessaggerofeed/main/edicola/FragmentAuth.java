/*
 * Base fragment for screens that open an issue in IssueReaderActivity, deciding between opening
 * directly and running a paywall check first. tryOpenIssue opens an issue that ConfigurationDB
 * lists as downloaded. Otherwise it opens the issue only if the check_auth_profile resource is
 * false, or else it starts an AuthHandler. The handler's callbacks then show a retry dialog, open
 * the login profile, or open the reader. The handler is kept in a field so it can be destroyed
 * later and asked whether the paywall is showing. The code casts the host to MainActivity and the
 * application to DSApplication.
 */
package it.taldalor.ilmessaggerofeed.main.edicola;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.hydra.model.Edition;
import it.taldalor.hydra.model.IssueUtilities;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.Splashscreen;
import it.taldalor.ilmessaggerofeed.application.AuthHandler;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.flipper.IssueReaderActivity;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemReadAll;

public abstract class FragmentAuth extends Fragment {

    protected AuthHandler authHandler;
    /**
     * Set by subclasses; FragmentEdicola assigns EDICOLA in onCreateView.
     */
    protected FeedMenu.SectionItem.FeedType feedType;
    
    /**
     * Clears MainActivity's back stack before launching, then passes newspaper, edition, issue id,
     * page and the application's services list as extras. The position indexes
     * editionSelected.getIssues().
     */
    protected void apriSfoglio(Edition editionSelected, int position) {
        ((MainActivity) getActivity()).clearBackstack();
        String newspaper = editionSelected.getNewspaper();
        String edition = editionSelected.getEdition();
        String issue = editionSelected.getIssues().get(position).getIssue();
        int page = editionSelected.getIssues().get(position).getPage();
        Intent intent = new Intent(getContext(), IssueReaderActivity.class);
        intent.putExtra("newspaper", newspaper);
        intent.putExtra("edition", edition);
        intent.putExtra("issue", issue);
        intent.putExtra("page", page);
        intent.putExtra("services", ((DSApplication) getActivity().getApplication()).getServicesList());
        startActivity(intent);
    }

    /**
     * True when the database has a downloaded record for this newspaper, issue and edition. A new
     * ConfigurationDB is created on each call.
     */
    boolean checkInArchive(Edition editionSelected, int position) {
        ConfigurationDB db = new ConfigurationDB(getContext());
        return db.getDownloadedIssue(editionSelected.getNewspaper(), editionSelected.getIssues().get(position).getIssue(), editionSelected.getEdition()) != null;
    }

    /**
     * Example: an issue that is not downloaded, with check_auth_profile true, goes to checkAuth. A
     * downloaded issue opens directly whatever the paywall flag says.
     */
    protected void tryOpenIssue(Edition editionSelected, int position) {
        if (!checkInArchive(editionSelected, position)) {
            final boolean paywall = getContext().getResources().getBoolean(R.bool.check_auth_profile);
            if (paywall) {
                checkAuth(editionSelected, position);
            } else {
                apriSfoglio(editionSelected, position);
            }
        } else {
            apriSfoglio(editionSelected, position);
        }
    }

    protected void checkConnection(DialogInterface.OnClickListener onClickListener) {
        ((MainActivity) getActivity()).checkConnection(onClickListener);
    }

    /**
     * Creates a new AuthHandler whose callbacks capture the edition and position, then starts it.
     * The outcome arrives only through error, openLogin or openIssue.
     */
    protected void checkAuth(final Edition editionSelected, final int position) {
        authHandler = new AuthHandler(getActivity(), new AuthHandler.AuthEvents() {
            @Override
            public void error() {
                Splashscreen.connectionError(getActivity(), getResources().getString(R.string.connection_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry calls checkAuth again with the same arguments, which builds and
                        // starts another handler.
                        checkAuth(editionSelected, position);
                        dialog.dismiss();
                    }
                }, (dialogInterface, i) -> {
                    // The second button leaves the flow and opens the archive feed.
                    ViewHolderItemReadAll.openType(getActivity(), FeedMenu.SectionItem.FeedType.ARCHIVIO);
                });
            }

            @Override
            public void openLogin() {
                // The profile fragment gets the flag true only when there is an edition to return
                // to.
                if (editionSelected != null) {
                    ((MainActivity) getActivity()).openFragmentProfile(editionSelected, position, true);
                } else {
                    ((MainActivity) getActivity()).openFragmentProfile(null, position, false);
                }
            }

            @Override
            public void openIssue() {
                apriSfoglio(editionSelected, position);
            }
        });
        authHandler.start();
    }

    /**
     * Here this only tears the handler down; FragmentEdicola overrides it to run the check again.
     */
    public void reloadCheckAuth() {
        if (authHandler != null) {
            authHandler.destroy();
        }
    }

    public boolean isPaywallVisible() {
        // False when no check has been started yet.
        return authHandler != null && authHandler.isVisible();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callbacks call getActivity(), so the handler is destroyed along with the fragment.
        if (authHandler != null) {
            authHandler.destroy();
        }
    }
}
