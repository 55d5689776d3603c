/*
 * Lists the descriptions of the editions passed in EDITION_ITEMS and, on a tap, broadcasts the row
 * position locally and closes. Rows follow the order of the passed list, so the broadcast index
 * points to the same edition in the sender's list.
 */
package it.taldalor.ilmessaggerofeed.main.edicola;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.taldalor.BGActivity;
import it.taldalor.hydra.model.Edition;
import it.taldalor.ilmessaggerofeed.R;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Edition chooser: the pick goes back as the index EDITION_SELECTED of FILTER_EDITION_SELECTOR.
 */
public class SpinnerActivity extends BGActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<CharSequence> names = new ArrayList<>();
        // The extra must be a LinkedList of Edition: the unchecked cast fails for another list
        // type, and a missing extra fails when iterated.
        for (Edition edition : (LinkedList<Edition>) getIntent().getSerializableExtra("EDITION_ITEMS")) {
            // Descriptions are HTML and are shown as styled text.
            names.add(Html.fromHtml(edition.getEditionDescription()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The position is the only result; setResult is never called, so the activity result
            // stays RESULT_CANCELED.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("FILTER_EDITION_SELECTOR").putExtra("EDITION_SELECTED", position));
            finish();
        });
        setContentView(list);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied in finish, so closing by a tap or by back uses the same slide-out animation.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }
}
