/*
 * Checks the app's launch path twice against one Robolectric application. The first launch starts
 * with the new-first-launch flag set, clears it and creates the naturalreader/mp3 folder on
 * external storage. The second launch must reach the same library with the same three seeded
 * titles. Both launches are checked by one helper that compares the main screen's fragment and
 * grid rows to an exact list.
 */
package com.talnerio.naturalreader;

import android.app.Activity;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.fragment.NewLibraryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's start: the launcher screen opens the main screen with the library of seeded books. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds the title list by asking the grid's adapter for every row view, with no view to
     * reuse, and reading its tvtitle text. The exact list comparison means the seeded books must
     * appear in this order, with no extra or repeated rows.
     */
    private static void assertLibraryShown(Activity front) {
        assertEquals(MainActivity.class, front.getClass());
        assertTrue(front.getFragmentManager().findFragmentById(R.id.frame_container) instanceof NewLibraryFragment);
        GridView grid = (GridView) front.findViewById(R.id.gvthumblist);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvtitle)).getText().toString());
        assertEquals(Arrays.asList("Alice.pdf", "THE-ADVENTURES-OF-SHERLOCK-HOLMES.pdf",
                "Welcome to NaturalReader text-to-speech software.txt"), titles);
    }

    @Test
    public void firstAndSecondStartReachTheLibrary() throws Exception {
        // Read before any launch, so the flag reflects the untouched state of this test's
        // application.
        ConfigManager config = ConfigManager.getConfigManager(RuntimeEnvironment.getApplication());
        assertTrue(config.isNewFirstLaunch());
        assertLibraryShown(Host.launch(2));
        // The manager is fetched again after the launch so the assertion sees the flag as the
        // first start left it.
        assertFalse(ConfigManager.getConfigManager(RuntimeEnvironment.getApplication()).isNewFirstLaunch());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "naturalreader/mp3").isDirectory());
        // The flag is now false, so this launch takes the later-start path; a second seeding that
        // added duplicate rows would fail the exact title list.
        assertLibraryShown(Host.launch(2));
    }
}
