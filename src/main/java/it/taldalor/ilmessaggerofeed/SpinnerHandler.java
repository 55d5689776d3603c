/*
 * Puts a spinner at the end of the toolbar that lets the user pick among a tab's item and its
 * sub-items, then reports each pick to the OnSpinnerSelected listener. showSectionSpinner rebuilds
 * the entry list for the tab being shown, selects the tab's current entry and asks that tab's
 * SectionListFragment to load it. onItemSelected uses the same list to map a picked position to an
 * item, and goes back to the tab's entry when the pick is a web page. The selected position is
 * saved with the activity state and consumed by the next showSectionSpinner after recreation.
 * setOnItemSelected must be called before the user can pick, because onItemSelected calls the
 * listener without a null check.
 */
package it.taldalor.ilmessaggerofeed;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.mainfeedlist.SectionListFragment;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Sub-section chooser in the toolbar. Entry 0 is the tab itself, entry k its sub-item k-1.
 */
public class SpinnerHandler implements AdapterView.OnItemSelectedListener {

    public interface OnSpinnerSelected {
        void openFeed(FeedMenu.SectionItem item);

        void openWebview(FeedMenu.SectionItem item);
    }

    private static final String STATE_POSITION = "SPINNER_POSITION";

    private final Spinner spinner;
    private final LinkedList<FeedMenu.SectionItem> entries = new LinkedList<>();
    private OnSpinnerSelected onSpinnerSelected;
    private SectionListFragment fragment;
    /**
     * Entry shown before a recreation, applied to the first tab shown afterwards.
     */
    private int restoredPosition = -1;

    public SpinnerHandler(AppCompatActivity activity, Bundle savedInstanceState) {
        // Built in code and appended to the toolbar, hidden until a tab with sub-items is shown.
        spinner = new AppCompatSpinner(activity);
        spinner.setVisibility(View.GONE);
        spinner.setOnItemSelectedListener(this);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.addView(spinner, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
        if (savedInstanceState != null) {
            restoredPosition = savedInstanceState.getInt(STATE_POSITION, -1);
        }
    }

    public void setOnItemSelected(OnSpinnerSelected onSpinnerSelected) {
        this.onSpinnerSelected = onSpinnerSelected;
    }

    /**
     * Shows the entries of the tab's item at position (only when it has sub-items) and loads the
     * feed of that entry in the tab.
     */
    public void showSectionSpinner(SectionListFragment f, FeedMenu.SectionItem item, int position) {
        // The restored position is used once and then reset, so later tabs get the position their
        // caller passes.
        if (restoredPosition != -1) {
            position = restoredPosition;
            restoredPosition = -1;
            // The fragment is told the restored entry, so the selection made below matches its
            // current entry and the resulting callback is ignored.
            f.setCurrentSubPosition(position);
        }
        // Must run before fragment is assigned, because hiding sets fragment to null and empties
        // the entries of the previous tab.
        hideSectionSpinner();
        fragment = f;
        if (!item.getSectionItems().isEmpty()) {
            entries.add(item);
            // Example: an item with two sub-items gives three entries, the item at 0 and its
            // sub-items at 1 and 2, so position 2 shows the second sub-item.
            entries.addAll(item.getSectionItems());
            ArrayList<String> names = new ArrayList<>();
            for (FeedMenu.SectionItem entry : entries) {
                names.add(entry.getName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(position, false);
            spinner.setVisibility(View.VISIBLE);
        }
        // Runs even when the item has no sub-items and the spinner stays hidden.
        f.checkDownload(position, false);
    }

    public void hideSectionSpinner() {
        fragment = null;
        entries.clear();
        spinner.setAdapter(null);
        spinner.setVisibility(View.GONE);
    }

    public void onSaveInstanceState(Bundle out) {
        // Saves -1 when hidden, which the constructor reads as nothing to restore.
        out.putInt(STATE_POSITION, spinner.getVisibility() == View.VISIBLE ? spinner.getSelectedItemPosition() : -1);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Programmatic selections repeat the tab's current entry and are ignored.
        if (fragment == null || position == fragment.getCurrentSubPosition()) {
            return;
        }
        // Spinner positions index the entries list directly, since the adapter was built from it
        // in the same order.
        FeedMenu.SectionItem entry = entries.get(position);
        if (entry.getFeedType() == FeedMenu.SectionItem.FeedType.WEBVIEW) {
            // The tab keeps its feed, so the spinner goes back to its entry.
            spinner.setSelection(fragment.getCurrentSubPosition());
            onSpinnerSelected.openWebview(entry);
        } else {
            fragment.setCurrentSubPosition(position);
            onSpinnerSelected.openFeed(entry);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
