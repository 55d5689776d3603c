package it.taldalor.ilmessaggerofeed.main.profile;

import android.os.Bundle;

import it.taldalor.BGActivity;
import it.taldalor.ilmessaggerofeed.R;

/**
 * Hosts Profile for Article's paywall; a log-in finishes it with a RESPONSE_LOGIN result.
 */
public class ActivityProfile extends BGActivity {

    public static final int REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new Profile()).commit();
        }
    }
}
