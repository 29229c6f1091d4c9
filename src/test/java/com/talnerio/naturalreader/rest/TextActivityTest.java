/*
 * Starts TextActivity with settings loaded from the "settings" preferences, lets its page finish
 * and checks the HTML it appends. It then uses the display dialog of the more sheet to change the
 * colour and the font. Finally it taps the marker and back icons. Each change shows up as the last
 * javascript: URL the web view loaded, or as the next activity started.
 */
package com.talnerio.naturalreader.rest;

import android.app.Dialog;
import android.support.v7.widget.SwitchCompat;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.ObservableWebView;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.activities.MarkersActivity;
import com.talnerio.naturalreader.activities.TextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The text test screen (T1): shows assets/test.txt 22 times in the paged web view; its "more" sheet sets font and colours. */
@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {

    @Test
    public void showsTheTestTextAndSetsFontAndColours() throws Exception {
        // The settings, as the app's main screen loads them at start.
        NrSettings.sharedInstance().mySharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        NrSettings.sharedInstance().loadSettings();
        TextActivity a = Robolectric.buildActivity(TextActivity.class).setup().get();
        Host.run(1000);
        ObservableWebView view = (ObservableWebView) a.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        // Robolectric runs no page, so onPageFinished is called by hand, and the activity then
        // appends its pages.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        Host.run(500);
        String html = web.getLastLoadedUrl();
        // Sentence spans are numbered from 0, and the text of sentence i begins " Page i : ", so
        // sen21 is the last of the 22 copies.
        assertTrue(html, html.startsWith("javascript:append(\"<span id='text0'><span class='cls3'>Page 1</span></br><span id='sen0' onclick='clickSen(0)'> Page 0 : This is the test text of the reading screen."));
        assertTrue(html.contains("<span id='sen21' onclick='clickSen(21)'> Page 21 : This is the test text"));

        a.findViewById(R.id.more_imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.display_linearLayout).performClick();
        Dialog display = ShadowDialog.getLatestDialog();
        display.findViewById(R.id.imageView29).performClick();
        Host.run(200);
        // The expected colour is color4 written as #RRGGBB. Masking with 0xFFFFFF drops the alpha
        // byte, so 0xFF000000 becomes "#000000".
        String black = String.format("#%06X", 0xFFFFFF & a.getResources().getColor(R.color.color4));
        // Only the second argument of setColor is checked.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:setColor('") && web.getLastLoadedUrl().endsWith("','" + black + "');"));
        ((SwitchCompat) display.findViewById(R.id.font_switch)).setChecked(true);
        Host.run(200);
        // Turning the font switch on sends g_Font[1] as the first argument of setFont.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:setFont('" + Global.g_Font[1] + "','"));

        a.findViewById(R.id.marker_imageView).performClick();
        assertEquals(MarkersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.back_imageView).performClick();
        // Back starts MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
