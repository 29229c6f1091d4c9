/*
 * Checks that the offline HD voice ends on its failure path. A 1024-byte voice file is written
 * before the book opens, yet CereTTSConvertService still has no voice loaded. Picking the HD voice
 * row gives engine type 1, and pressing play leaves the reader on "Loading" with nothing played
 * and no cere_convert broadcast. A second test calls CereTTSManage directly, and a third taps the
 * first-start download offer and then the library's download row, each ending in the
 * unable-to-download toast. Tests run in name order, with OnlineVoiceTest.BroadcastSnapshot
 * copying broadcast intents.
 */
package com.talnerio.naturalreader.speech;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.CereTTSConvertService;
import com.talnerio.naturalreader.DataModule.CereTTSManage;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.Fileutils;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline HD voice: the engine (native stand-in) loads no voice without a licence, so nothing is converted or played. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = OnlineVoiceTest.BroadcastSnapshot.class)
public class HdVoiceTest {

    @Test
    public void choosingTheHdVoiceTakesTheFailurePath() throws Exception {
        List<String> played = OnlineVoiceTest.recordPlayback();
        // The zero-filled file is written in the openBook step, after launch and before the book
        // opens, and loadvoiceflag is still expected to be false.
        File voice = new File(Fileutils.getSDPath() + "/naturalreader/voice/william.voice");
        Activity reader = OnlineVoiceTest.openBook("Alice.pdf", () -> {
            voice.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(voice)) {
                out.write(new byte[1024]);
            }
        });
        assertFalse(CereTTSConvertService.getInstance().loadvoiceflag);

        reader.findViewById(R.id.voice_reader_area).performClick();
        // The voice button starts the voice list for a result, and the test starts that activity
        // itself from the same intent.
        Intent pick = shadowOf(reader).getNextStartedActivityForResult().intent;
        Activity voices = Host.start(pick);
        ListView list = (ListView) voices.findViewById(R.id.speaker_listView);
        // Builds every row and clicks the item layout of the one named for the HD voice. Rows
        // without a name view are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.textView_speaker_listitem);
            if (name != null && name.getText().toString().equals("William (Offline HD Voice)")) row.findViewById(R.id.layout_speaker_list_item).performClick();
        }
        // The reader gets RESULT_CANCELED with no data, yet the current voice index is still
        // expected to map to engine type 1.
        shadowOf(reader).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(1, Global.getTTSEngineType(Global.g_curLocalVoiceIndex));

        reader.findViewById(R.id.play_reader_area).performClick();
        // Gives the play request three seconds of Host.run before the checks below.
        Host.run(3000);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_reader_request).getVisibility());
        assertEquals("Loading", ((TextView) reader.findViewById(R.id.tv_reader_request)).getText().toString());
        assertTrue(played.isEmpty());
        for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            assertFalse(it.getAction(), it.getAction().startsWith("cere_convert"));
    }

    @Test
    public void hdVoicePlayerWithoutAVoiceSpeaksNothing() {
        // Selects index 0 and then speaks; with no voice loaded, SpeakTxt must return false.
        CereTTSManage.sharedInstance().setVoiceAndRate(0);
        assertFalse(CereTTSManage.sharedInstance().SpeakTxt("Some words."));
    }

    @Test
    public void hdVoiceDownloadOfferedAtFirstStartThenOnTheLibraryFailsWithoutAVoicePackage() throws Exception {
        // Only this test in the class calls StandIn.start().
        StandIn.start();
        Activity main = OnlineVoiceTest.launch();
        // The first-start dialog is the latest one shown after launch.
        ShadowDialog.getLatestDialog().findViewById(R.id.download_download_first_btn).performClick();
        // runUntil gives up after 30 seconds; if no toast has come by then, the startsWith call
        // below throws on null.
        OnlineVoiceTest.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Currently unable to download the voice."));
        assertTrue(ConfigManager.getConfigManager(main).getHintDownload());
        // The reset lets the second wait see only a toast raised by the library's download row.
        ShadowToast.reset();
        main.findViewById(R.id.layout_download_hd_voice).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_library_download).getVisibility());
        OnlineVoiceTest.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Currently unable to download the voice."));
        // After both failures, the download row is still shown and the recommended HD voice is
        // still absent.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_download_hd_voice).getVisibility());
        assertFalse(Global.CereVoiceISExist(Global.RECOMMEND_HD_VOICE_INDEX));
    }
}
