/*
 * Robolectric tests that check what AudiwebHandler hands to AppSdk. Each call is recorded as a
 * string, and metadata calls carry their JSON after a "loadMetadata " prefix. The list is cleared
 * before each test, so the last entry comes from that test.
 */
package com.taldalor.audiweb;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.nielsen.app.sdk.AppSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AudiwebTest {

    @Before
    public void setUp() {
        AppSdk.CALLS.clear();
    }

    private static JSONObject lastMetadata() throws Exception {
        // Takes the newest call and parses the text after the prefix; get throws if nothing was
        // recorded.
        String call = AppSdk.CALLS.get(AppSdk.CALLS.size() - 1);
        return new JSONObject(call.substring("loadMetadata ".length()));
    }

    @Test
    public void staticPageReachesTheSdkWithItsSectionAndAssetId() throws Exception {
        AudiwebHandler.getInstance().staticLoadMetaData("Apertura_app", "Prima pagina");
        JSONObject meta = lastMetadata();
        assertEquals("Home_Primapagina_Android", meta.getString("section"));
        assertEquals("Prima_pagina", meta.getString("assetid"));
    }

    @Test
    public void videoMetadataGetsThisYearsAirdateAndCutTexts() throws Exception {
        AudiwebHandler.getInstance().videoLoadMetaData("1", "http://video.example/issues/ILM_123/video.mp4",
                "una descrizione decisamente troppo lunga", "un titolo che supera di molto i quaranta caratteri ammessi", 90, "05 mar 14.30");
        JSONObject meta = lastMetadata();
        // The expected airdate is this year, then month and day from the text, then the time with
        // its dot turned to a colon and seconds added.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "0305 14:30:00", meta.getString("airdate"));
        // The title is expected cut to its first 40 characters and the program to its first 25;
        // the asset id is the path segment before the file name, without its underscore.
        assertEquals("un titolo che supera di molto i quaranta", meta.getString("title"));
        assertEquals("una descrizione decisamen", meta.getString("program"));
        assertEquals("ILM123", meta.getString("assetid"));
    }

    @Test
    public void twoActivitiesReportOneForegroundAndOneBackground() {
        ShadowLog.clear();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.stop();
        second.stop();
        // Two starts must give one foreground log and two stops one background log, so a report
        // comes only when the app as a whole changes state.
        long fg = ShadowLog.getLogsForTag("AppSdk").stream().filter(l -> l.msg.equals("app in foreground")).count();
        long bg = ShadowLog.getLogsForTag("AppSdk").stream().filter(l -> l.msg.equals("app in background")).count();
        assertEquals(1, fg);
        assertEquals(1, bg);
    }
}
