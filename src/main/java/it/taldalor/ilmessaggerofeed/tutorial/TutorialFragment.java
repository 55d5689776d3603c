/*
 * Shows the tutorial_pages string array one page at a time behind a single button, and keeps a
 * first-start flag in its own SharedPreferences file. The button advances the page. On the last
 * page it calls into MainActivity, which must host this fragment, and picks the next step from the
 * showNext argument.
 */
package it.taldalor.ilmessaggerofeed.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;

/**
 * The tutorial pages. With showNext (first start) the last button goes on to the newsstand window
 * check; otherwise it closes the tutorial onto the first feed.
 */
public class TutorialFragment extends Fragment {

    private static final String ARG_SHOW_NEXT = "SHOW_NEXT";
    private static final String PREFS = "tutorial";
    private static final String KEY_FIRST_TIME = "first_time";

    private String[] pages;
    /**
     * Index into pages. It is kept only in this field, not in a saved state bundle, so a recreated
     * fragment starts from 0.
     */
    private int page = 0;
    private TextView txtPage;
    private Button btnNext;

    /**
     * requireArguments in showPage and next needs the arguments set here, so create the fragment
     * through this method.
     */
    public static Fragment newInstance(boolean showNext) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_NEXT, showNext);
        fragment.setArguments(args);
        return fragment;
    }

    public static boolean firstTime(Context context) {
        // Defaults to true, so the flag reads as first time until clearFirstTime has written
        // false.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_TIME, true);
    }

    public static void clearFirstTime(Context context) {
        // apply writes asynchronously, but the in-memory preferences already read false when it
        // returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIRST_TIME, false).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        pages = getResources().getStringArray(R.array.tutorial_pages);
        txtPage = rootView.findViewById(R.id.tutorial_text);
        btnNext = rootView.findViewById(R.id.tutorial_button);
        btnNext.setOnClickListener(v -> next());
        showPage();
        return rootView;
    }

    private void showPage() {
        txtPage.setText(pages[page]);
        // Every page but the last shows the next label: with three pages, pages 0 and 1 say next
        // and page 2 says start or close.
        if (page < pages.length - 1) {
            btnNext.setText(R.string.tutorial_next);
        } else {
            btnNext.setText(requireArguments().getBoolean(ARG_SHOW_NEXT) ? R.string.tutorial_start : R.string.tutorial_close);
        }
    }

    private void next() {
        if (page < pages.length - 1) {
            page++;
            showPage();
        } else if (requireArguments().getBoolean(ARG_SHOW_NEXT)) {
            ((MainActivity) getActivity()).openFasceOrarie();
        } else {
            ((MainActivity) getActivity()).openFirstFeed();
        }
    }
}
