// Stand-in for the consent SDK's internals (not served here): the consent notice and its preference screens.
package com.gartetro.iab.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.internal.data.Preferences;
import com.gartetro.iab.storage.CMPStorage;

import java.util.Map;

public class ConsentActivity extends Activity {
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_SMALL = "isSmall";

    public static Intent newIntent(Context context, String action, boolean isSmall) {
        Intent intent = new Intent(context, ConsentActivity.class).putExtra(EXTRA_ACTION, action).putExtra(EXTRA_SMALL, isSmall);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private final CheckBox[] purposeBoxes = new CheckBox[CMPStorage.PURPOSES];
    private CheckBox vendorsBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getStringExtra(EXTRA_ACTION);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        content.addView(text);
        if ("cp".equals(action)) {
            text.setText("Cookie policy: questa app usa cookie e identificativi per misurare il pubblico e mostrare pubblicità.");
        } else if ("vendors".equals(action)) {
            text.setText("Fornitori");
            vendorsBox = addBox(content, "Google (" + CMPStorage.GOOGLE_VENDOR + ")", true);
        } else if ("tcf_pref".equals(action) || !getIntent().getBooleanExtra(EXTRA_SMALL, false)) {
            text.setText("Finalità del trattamento");
            Preferences stored = GartetroCMPInternal.getPreferencesObj();
            for (int i = 0; i < purposeBoxes.length; i++) {
                Boolean on = stored == null || stored.purposes == null ? null : stored.purposes.get(String.valueOf(i + 1));
                purposeBoxes[i] = addBox(content, "Finalità " + (i + 1), Boolean.TRUE.equals(on));
            }
        } else {
            text.setText("Noi e i nostri partner usiamo cookie e identificativi per personalizzare contenuti e pubblicità.");
        }
        addButton(content, "Accetta", v -> save(CMPStorage.purposes(true), true));
        if (purposeBoxes[0] != null || vendorsBox != null) {
            addButton(content, "Salva", v -> {
                Map<String, Boolean> purposes = CMPStorage.purposes(false);
                Preferences stored = GartetroCMPInternal.getPreferencesObj();
                if (purposeBoxes[0] == null && stored != null) purposes.putAll(stored.purposes);
                for (int i = 0; i < purposeBoxes.length && purposeBoxes[i] != null; i++) purposes.put(String.valueOf(i + 1), purposeBoxes[i].isChecked());
                save(purposes, vendorsBox == null || vendorsBox.isChecked());
            });
        } else {
            addButton(content, "Preferenze", v -> startActivity(newIntent(this, "tcf_pref", false)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }

    private CheckBox addBox(LinearLayout content, String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        content.addView(box);
        return box;
    }

    private void addButton(LinearLayout content, String label, android.view.View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        content.addView(button);
    }

    private void save(Map<String, Boolean> purposes, boolean vendors) {
        GartetroCMP.getStorage().storeChoice(purposes, vendors);
        GartetroCMPInternal.setPreferences(new Preferences(purposes.containsValue(true), purposes));
        finish();
    }
}
