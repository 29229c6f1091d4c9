/*
 * Drives AudioConvertService under Robolectric with a single sentence and watches for the
 * "my_download_success" broadcast. sentence() builds the Book and PageAudioInfo that the service
 * reads and sets Global.g_book. successes() registers a receiver that keeps the broadcast's
 * PageAudioInfo in a one-slot array. One test waits for the mp3 and checks its frame header. The
 * other destroys the service right after queuing and expects no success.
 */
package com.talnerio.naturalreader.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.AudioConvertService;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.PageAudioInfo;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** AudioConvertService's Downloader sends a sentence to the online speech service and saves the mp3 it answers with. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSpeechTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** A sentence of the current book for the online voice. */
    static PageAudioInfo sentence() {
        // mkdirs does nothing when the folder already exists, so each test can call this.
        new File(NaturalReaderUtil.getExternalStorageDirectory(), "naturalreader/download").mkdirs(); // SplashActivity makes it
        Book book = new Book();
        book._id = 7;
        book.speaker = "-201";
        book.speed = "0";
        Global.g_book = book;
        PageAudioInfo pai = new PageAudioInfo();
        pai.BookId = "7";
        // Derived from the same index as book.speaker through resetOnlineVoiceIndex and
        // convertIndexToSpeakerName, so the two agree.
        pai.speaker = Global.convertIndexToSpeakerName(Global.resetOnlineVoiceIndex(-201));
        pai.Speed = "0";
        // The sentence starts at -1; the success broadcast is expected to carry 2.
        pai.convertstatus = -1;
        pai.sentxt = "Hello from the stand-in server.";
        return pai;
    }

    /** Holds the sentence of the last success broadcast. */
    static PageAudioInfo[] successes() {
        // A one-element array lets the anonymous receiver hand back a result, because a captured
        // local must be effectively final. The receiver stays registered for the rest of the run.
        final PageAudioInfo[] done = new PageAudioInfo[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                done[0] = (PageAudioInfo) intent.getSerializableExtra("PageAudioInfo");
            }
        }, new IntentFilter("my_download_success"));
        return done;
    }

    @Test
    public void sentenceComesBackAsMp3() throws Exception {
        PageAudioInfo pai = sentence();
        PageAudioInfo[] done = successes();
        Robolectric.setupService(AudioConvertService.class).addsentence(pai);
        // Up to 600 rounds of Host.run(1000) until a success arrives.
        for (int i = 0; i < 600 && done[0] == null; i++) Host.run(1000);
        PageAudioInfo got = done[0];
        assertNotNull(got);
        assertEquals(2, got.convertstatus);
        byte[] mp3 = Files.readAllBytes(Paths.get(got.mp3address));
        assertTrue(mp3.length > 2000);
        // An MPEG audio frame starts with eleven set sync bits: all of the first byte and the top
        // three bits of the second. The 0xFF check and the 0xE0 mask test exactly those bits.
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE0, mp3[1] & 0xE0);
    }

    @Test
    public void destroyedServiceConvertsNoMore() throws Exception {
        PageAudioInfo pai = sentence();
        PageAudioInfo[] done = successes();
        ServiceController<AudioConvertService> service = Robolectric.buildService(AudioConvertService.class).create();
        service.get().addsentence(pai);
        service.destroy();
        // Waits for 100 rounds, against 600 in the success test, before concluding that nothing
        // was broadcast.
        for (int i = 0; i < 100 && done[0] == null; i++) Host.run(1000);
        assertNull(done[0]);
    }
}
