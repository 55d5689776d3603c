// Stand-in for the consent SDK's internals (not served here): accepts every purpose and clears the pending accept.
package com.gartetro.iab.internal.tasks;

import android.content.Context;

import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.internal.data.Preferences;
import com.gartetro.iab.storage.CMPStorage;

public class AcceptConsentTask implements Runnable {
    private final CMPStorage storage;

    public AcceptConsentTask(Context appContext, GartetroCMPConfig config, CMPStorage storage) {
        this.storage = storage;
    }

    @Override
    public void run() {
        Preferences all = new Preferences(true, CMPStorage.purposes(true));
        storage.storeChoice(all.purposes, true);
        GartetroCMPInternal.setPendingTask("ACCEPT", false);
        GartetroCMPInternal.setPreferences(all);
    }
}
