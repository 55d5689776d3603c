/*
 * Shows the log-in form, or a welcome with the user's name, depending on whether DSApplication
 * holds a non-empty username. login stores the typed credentials and starts DSApplication's
 * log-in. Success counts only if a username is set afterwards; anything else goes to showError,
 * which clears the credentials. After a log-in, a host other than MainActivity gets RESULT_OK with
 * a RESPONSE_LOGIN intent and finishes. Under MainActivity the header name is refreshed, and the
 * arguments decide whether to open an issue or an article.
 */
package it.taldalor.ilmessaggerofeed.main.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.hydra.model.Edition;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.main.article.metering.PaywallOverlay;
import it.taldalor.ilmessaggerofeed.main.edicola.FragmentAuth;

/**
 * Log-in form, or the user's name once logged in. After a log-in it does what its arguments ask:
 * open an issue (its auth check runs again) or reopen an article. Hosted by ActivityProfile it
 * returns RESPONSE_LOGIN instead.
 */
public class Profile extends FragmentAuth {

    private View formLogin, progressBar;
    private EditText editUser, editPassword;
    private TextView txtError, txtName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        formLogin = rootView.findViewById(R.id.profile_form);
        progressBar = rootView.findViewById(R.id.profile_progress);
        editUser = rootView.findViewById(R.id.profile_username);
        editPassword = rootView.findViewById(R.id.profile_password);
        txtError = rootView.findViewById(R.id.profile_error);
        txtName = rootView.findViewById(R.id.profile_name);
        rootView.findViewById(R.id.btn_login).setOnClickListener(v -> login());
        showProfile();
        return rootView;
    }

    private void showProfile() {
        String name = DSApplication.getInstance().getUsername();
        // An empty username means not logged in: the form shows and the welcome line hides.
        formLogin.setVisibility(name.isEmpty() ? View.VISIBLE : View.GONE);
        txtName.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
        txtName.setText(getString(R.string.profile_welcome, name));
    }

    private void login() {
        txtError.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The username is trimmed, and the password is used exactly as typed.
        DSApplication.getInstance().setCredentials(editUser.getText().toString().trim(), editPassword.getText().toString());
        DSApplication.getInstance().startLogin(getActivity(), new IParser() {
            @Override
            public void parseCompleted(Object result) {
                // A completed request is not enough: the log-in counts only if it left a username.
                if (!DSApplication.getInstance().getUsername().isEmpty()) {
                    onLogged();
                } else {
                    showError(R.string.profile_login_error);
                }
            }

            @Override
            public void parseError(boolean connectionError) {
                showError(connectionError ? R.string.connection_error : R.string.service_error);
            }
        });
    }

    /**
     * A failed log-in forgets the credentials, so later log-ins stay anonymous.
     */
    private void showError(int message) {
        DSApplication.getInstance().setCredentials(null, null);
        // The credentials are cleared even when the fragment is gone. The views are touched only
        // while it is attached.
        if (isAdded()) {
            progressBar.setVisibility(View.GONE);
            txtError.setText(message);
            txtError.setVisibility(View.VISIBLE);
        }
    }

    private void onLogged() {
        // The log-in callback may arrive after the fragment was detached, when there is no
        // activity to act on.
        if (!isAdded())
            return;
        progressBar.setVisibility(View.GONE);
        // Any host other than MainActivity, such as ActivityProfile, just gets the result and
        // closes.
        if (!(getActivity() instanceof MainActivity)) {
            getActivity().setResult(Activity.RESULT_OK, new Intent(PaywallOverlay.RESPONSE_LOGIN));
            getActivity().finish();
            return;
        }
        showProfile();
        MainActivity activity = (MainActivity) getActivity();
        activity.setUsername();
        Bundle args = getArguments();
        if (args == null)
            return;
        // An issue request takes priority over an article id. Without either, the log-in only
        // refreshes the screen.
        if (args.getBoolean("PROFILE_OPEN_ISSUE")) {
            tryOpenIssue((Edition) args.getSerializable("PROFILE_EDIITON"), args.getInt("PROFILE_EDITION_POSITION"));
        } else if (args.getString("ARTICLE_ID") != null) {
            activity.openArticle(args.getString("ARTICLE_ID"));
        }
    }
}
