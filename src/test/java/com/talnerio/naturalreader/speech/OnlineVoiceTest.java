/*
 * Holds the helpers the speech tests share, plus one online-voice test. recordPlayback hooks
 * Robolectric's media shadows to log each played file path, createServices starts the queued
 * speech services, and runUntil repeats Host.run until a condition holds or time runs out.
 * openBook launches the app, runs a caller step on the library, taps the book by title, starts the
 * reader and waits for Global.g_DBPageInfo to fill. The test presses play and matches the first
 * three played files with the page's mp3 addresses.
 */
package com.talnerio.naturalreader.speech;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.AudioConvertService;
import com.talnerio.naturalreader.DataModule.CereTTSConvertService;
import com.talnerio.naturalreader.DataModule.CereVoiceDownloadService;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a book with an online voice: each sentence's mp3 comes from the speech server and is played in turn. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnlineVoiceTest.BroadcastSnapshot.class)
public class OnlineVoiceTest {

    /** As on a phone, a broadcast carries the intent as it was when sent (Robolectric posts the object itself). */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class BroadcastSnapshot extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // new Intent(intent) copies the intent, so receivers don't see changes the sender
            // makes after sending.
            super.sendBroadcast(new Intent(intent));
        }
    }

    /** The files MediaPlayer is given, in order; each plays for 300 ms. */
    static List<String> recordPlayback() {
        List<String> played = new ArrayList<>();
        // Turns each FileDescriptor into the path of the file it has open. The private fd field
        // gives the number, and on Linux /proc/self/fd/<n> is a symlink to that file. The path is
        // both recorded and returned as the data-source key.
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> {
            try {
                Field f = FileDescriptor.class.getDeclaredField("fd");
                f.setAccessible(true);
                String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).toString();
                played.add(path);
                return path;
            } catch (Exception e) {
                // Reflection or link failures are rethrown unchecked, because the transform cannot
                // throw checked exceptions.
                throw new IllegalStateException(e);
            }
        });
        // Every data source reports a 300 ms duration and no preparation delay, so each sentence
        // finishes quickly.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        return played;
    }

    /** Creates the app's speech services that were asked for with startService, as the system would. */
    static void createServices() {
        // getNextStartedService removes each intent as it returns it, so the loop drains the
        // queue. Intents for other services are dropped.
        for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = it.getComponent().getClassName();
            if (name.equals(AudioConvertService.class.getName()) || name.equals(CereTTSConvertService.class.getName())
                    || name.equals(CereVoiceDownloadService.class.getName())) {
                try {
                    // Calls create and then startCommand with start id 1, the same two steps the
                    // system takes for a startService request.
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), it).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static void runUntil(BooleanSupplier done, int seconds) {
        // The deadline is wall-clock time. The condition is checked before each 100 ms step, and
        // on timeout the method just returns, leaving the failure to the caller's assertions.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Host.run(100);
    }

    /**
     * Like Runnable but allowed to throw, so an openBook step can do file I/O.
     */
    interface Step { void run() throws Exception; }

    static Activity openBook(String title) throws Exception {
        return openBook(title, () -> { });
    }

    /** Launches the app on a phone with Google's speech engine and mounted storage, with the speech services running. */
    static Activity launch() throws Exception {
        Host.phone();
        Activity main = Host.launch(2);
        createServices();
        return main;
    }

    /** Launches the app, runs the step on the library screen, then opens the book. */
    static Activity openBook(String title, Step onLibrary) throws Exception {
        Activity main = launch();
        onLibrary.run();
        GridView grid = (GridView) main.findViewById(R.id.gvthumblist);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView tv = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvtitle);
            // Clicks every grid item whose title matches, building each item view fresh with a
            // null convertView.
            if (tv.getText().toString().equals(title)) grid.performItemClick(grid, i, i);
        }
        Intent next = null;
        // Up to 50 steps of 100 ms for the tap to start the reader; if none starts, next stays
        // null and is passed to Host.start.
        for (int t = 0; t < 50 && next == null; t++) {
            Host.run(100);
            next = shadowOf(main).getNextStartedActivity();
        }
        // Cleared before the reader starts, so the wait below sees only the page info this reader
        // loads.
        Global.g_DBPageInfo = null;
        Activity reader = Host.start(next);
        // Services the reader asked for are started after it; the page-info wait then gives up
        // after 30 seconds.
        createServices();
        runUntil(() -> Global.g_DBPageInfo != null, 30);
        return reader;
    }

    @Test
    public void readsEachSentenceWithTheOnlineVoice() throws Exception {
        StandIn.start();
        List<String> played = recordPlayback();
        Activity reader = openBook("Alice.pdf");
        // Engine type 2 is expected for the book's current voice before playing.
        assertEquals(2, Global.getTTSEngineType(Global.g_curLocalVoiceIndex));
        reader.findViewById(R.id.play_reader_area).performClick();
        runUntil(() -> played.size() >= 3, 60);

        assertTrue(played.size() >= 3);
        for (int i = 0; i < 3; i++) {
            // The i-th played file must be the i-th sentence's mp3, so playback has to follow
            // sentence order.
            assertEquals(Global.g_DBPageInfo.get(i).mp3address, played.get(i));
            byte[] mp3 = Files.readAllBytes(Paths.get(played.get(i)));
            // Each file must start like an MP3, either with a 0xFF frame-sync byte or with an
            // "ID3" tag.
            assertTrue(played.get(i), (mp3[0] & 0xff) == 0xff || new String(mp3, 0, 3).equals("ID3"));
        }
    }
}
