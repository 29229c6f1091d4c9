package com.talnerio.naturalreader;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: plays the phone's part for the app in Robolectric. Started by the README's start command
 * (mvn test -Dtest=Host): launches SplashActivity as the launcher does, grants the permissions the
 * app asks for, runs each activity that the app starts in turn, prints the texts of the screen in
 * front and saves a PNG of it (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

    /** Grants the app's runtime permissions, as the user would on the phone. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch so the app's permission checks pass on first start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.GET_ACCOUNTS);
    }

    /** Lets the main looper run for the given time, in small steps, so that background threads can post to it. */
    public static void run(long millis) {
        // Each step gives the looper 100 ms but sleeps 10 ms real time. run(1000) is 10 steps,
        // about 100 ms of waiting.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts the activity that the intent names, as the system would, and brings it to the front. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; Class.forName throws if the class is not on the
        // classpath.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Launches the app from the launcher and follows the activities it starts, up to the first that starts none within the time. */
    public static Activity launch(int maxScreens) throws ClassNotFoundException {
        grantPermissions();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity front = start(launcher);
        for (int i = 1; i < maxScreens; i++) {
            Intent next = null;
            // Waits up to 60 × 100 ms = 6 s of looper time for each screen.
            for (int t = 0; t < 60 && next == null; t++) {
                run(100);
                next = shadowOf(front).getNextStartedActivity();
            }
            // An intent with no component, such as an implicit one, ends the walk. maxScreens
            // counts the splash screen.
            if (next == null || next.getComponent() == null) break;
            front = start(next);
        }
        // The phone's speech engine answers the TextToSpeech that the app made (Robolectric's never does).
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only after the walk, so the activity that built the TextToSpeech exists. Null when the
        // app made none.
        if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        run(1000);
        return front;
    }

    /** The texts that the screen shows, in view order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Hidden or gone views and everything inside them are skipped.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    public static void screenshot(Activity a, String path) throws Exception {
        View root = a.getWindow().getDecorView();
        // At least 1 × 1, since createBitmap throws on a zero width or height, as before layout.
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The phone: its storage is mounted and Google's speech engine is installed. */
    public static void phone() {
        // Mounted so the app finds its storage folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName tts = new ComponentName("com.google.android.tts", "com.google.android.tts.service.GoogleTTSService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(tts);
        // TextToSpeech looks up engines by this service action, so the service needs the filter as
        // well as being added.
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(tts, filter);
    }

    /**
     * A new app process as far as the app's singletons go: BookList caches its books and FileManager
     * its folders in statics that outlive each test's app.
     */
    public static void freshProcess() {
        // The field names must match the private fields; a rename fails only at run time.
        ReflectionHelpers.setField(BookList.sharedInstance(), "books", null);
        ReflectionHelpers.setStaticField(FileManager.class, "sInstance", null);
    }

    @Test
    public void start() throws Exception {
        phone();
        // The "screens" system property sets the limit, defaulting to 10; for example,
        // -Dscreens=3.
        Activity front = launch(Integer.getInteger("screens", 10));
        System.out.println("Screen in front: " + front.getClass().getSimpleName());
        for (String s : texts(front.getWindow().getDecorView())) System.out.println("  " + s);
        // The target folder must exist, since FileOutputStream creates no folders.
        screenshot(front, "target/screen.png");
        System.out.println("Saved target/screen.png");
    }
}
