/*
 * Resuming clears the application's background flag and cancels its pending background timer.
 */
package it.taldalor;

import androidx.appcompat.app.AppCompatActivity;

public class BGActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        BGApplication.activityResumed();
    }
}
