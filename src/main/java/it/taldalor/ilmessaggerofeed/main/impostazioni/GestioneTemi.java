/*
 * Shows the "my homepage" themes as a column of checkboxes and saves the user's choice. Both steps
 * go through download: with a null choice the request only reads the themes, and showTemi builds
 * one checkbox per theme, with the theme id as its tag. save collects the tags of the checked
 * boxes and sends them comma-joined. When that request succeeds, MainActivity is asked to open the
 * home page. The save button stays off while a request runs, and the request is released when the
 * view is destroyed.
 */
package it.taldalor.ilmessaggerofeed.main.impostazioni;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.taldalor.Config;
import it.taldalor.downloader.DownloadJSON;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.downloader.ResponseTemi;

import java.util.LinkedList;

/**
 * The themes of "my homepage": every theme the server offers, the user's own checked. Saving
 * sends the checked ones and goes back to the MY_HOMEPAGE feed.
 */
public class GestioneTemi extends Fragment {

    private LinearLayout listTemi;
    private View progressBar, btnSave;
    private TextView txtError;
    /**
     * The request in flight, kept so onDestroyView can release it.
     */
    private DownloadJSON downloadJSON;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gestione_temi, container, false);
        listTemi = rootView.findViewById(R.id.temi_list);
        progressBar = rootView.findViewById(R.id.temi_progress);
        txtError = rootView.findViewById(R.id.temi_error);
        btnSave = rootView.findViewById(R.id.temi_save);
        btnSave.setOnClickListener(v -> save());
        download(null);
        return rootView;
    }

    private void save() {
        LinkedList<String> chosen = new LinkedList<>();
        for (int i = 0; i < listTemi.getChildCount(); i++) {
            // The cast holds because showTemi adds only CheckBoxes to this layout.
            CheckBox checkBox = (CheckBox) listTemi.getChildAt(i);
            if (checkBox.isChecked())
                chosen.add((String) checkBox.getTag());
        }
        // Example: boxes tagged "3" and "7" checked give "3,7". With nothing checked join still
        // returns a non-null string, so the request counts as a save.
        download(TextUtils.join(",", chosen));
    }

    /**
     * A null choice only reads the themes; otherwise it stores the choice first.
     */
    private void download(final String chosen) {
        progressBar.setVisibility(View.VISIBLE);
        txtError.setVisibility(View.GONE);
        // Save stays off until showTemi succeeds, or parseError finds themes already on screen.
        btnSave.setEnabled(false);
        downloadJSON = new DownloadJSON(getActivity(), Config.getUrlTemi(getContext()),
                Config.getParamsTemi(getContext(), Config.getUserId(getContext()), chosen), new ResponseTemi());
        downloadJSON.setiParser(new IParser() {
            @Override
            public void parseCompleted(Object result) {
                progressBar.setVisibility(View.GONE);
                // The captured choice tells the callback whether this was a read or a save.
                if (chosen != null) {
                    ((MainActivity) getActivity()).openMyHomePage();
                } else {
                    showTemi((ResponseTemi) result);
                }
            }

            @Override
            public void parseError(boolean connectionError) {
                progressBar.setVisibility(View.GONE);
                txtError.setText(connectionError ? R.string.connection_error : R.string.service_error);
                txtError.setVisibility(View.VISIBLE);
                // Saving is allowed again only if themes are already shown. A failed first read
                // leaves it off.
                btnSave.setEnabled(listTemi.getChildCount() > 0);
            }
        });
        downloadJSON.start();
    }

    private void showTemi(ResponseTemi response) {
        // Clearing first stops a repeated read from adding each theme twice.
        listTemi.removeAllViews();
        for (ResponseTemi.Tema tema : response.getTemi()) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(tema.getName());
            checkBox.setTag(tema.getId());
            // The checkbox starts checked when the response marks its id as the user's own choice.
            checkBox.setChecked(response.isChosen(tema.getId()));
            listTemi.addView(checkBox);
        }
        btnSave.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        if (downloadJSON != null) {
            downloadJSON.onDestroy();
            downloadJSON = null;
        }
        super.onDestroyView();
    }
}
