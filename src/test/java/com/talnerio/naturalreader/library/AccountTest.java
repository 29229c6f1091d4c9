/*
 * Drives the sign-in, desktop, send-email and About activities under Robolectric and checks what
 * each one answers. Sign-in and e-mail input are answered with toasts, the desktop and sign-in
 * buttons with started activities and their request codes, and About with an edition text read
 * from flags in the shared config. Every test runs between two Lib.reset calls, and the tests that
 * submit input call StandIn.start() before opening the screen. The submit helper types, clicks and
 * then blocks in Lib.await until a toast exists, so each call returns the toast that answers that
 * submission.
 */
package com.talnerio.naturalreader.library;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.activities.AboutActivity;
import com.talnerio.naturalreader.activities.DesktopActivity;
import com.talnerio.naturalreader.activities.LoginActivity;
import com.talnerio.naturalreader.activities.SendEmailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account screens: serial sign-in, the desktop page, sending its link by e-mail, and About's edition text. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    @After
    public void reset() throws Exception {
        Lib.reset();
    }

    /**
     * Builds an explicit Intent from the class name and the Robolectric application, then returns
     * the activity that Host.start brings up from it.
     */
    private static Activity start(Class<?> c) throws Exception {
        return Host.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), c.getName()));
    }

    /** Types into the field, taps the button and waits for the toast the screen answers with. */
    private static String submit(Activity a, int field, String text, int button) {
        // Clearing the shadow toasts first makes the await below wait for this submission's toast;
        // without it, a second call would see the earlier toast and return its text at once.
        ShadowToast.reset();
        ((EditText) a.findViewById(field)).setText(text);
        a.findViewById(button).performClick();
        // Polls for up to 30 s of real time; if no toast ever comes, the method returns null and
        // the caller's assertEquals fails.
        Lib.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void serialNumberRefusedByTheLicenceServerIsShownAndLeavesTheAppFree() throws Exception {
        StandIn.start();
        Activity login = start(LoginActivity.class);
        // A single space counts as empty input, so the screen answers with the prompt rather than
        // checking a serial.
        assertEquals("Please input the serialnumber.", submit(login, R.id.editText, " ", R.id.button));
        assertEquals("Invalid serialnumber.", submit(login, R.id.editText, "NR-1234-5678", R.id.button));
        // After the refusal, none of the paid, login-success or desktop flags may be set, and the
        // login screen must stay open.
        assertFalse(Lib.config().ispaidversion() || Lib.config().isLoginSuccess() || Lib.config().isDesktopversion());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.pc_login_button).performClick();
        // The PC login button starts DesktopActivity for a result, with request code 50.
        ShadowActivity.IntentForResult desk = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(DesktopActivity.class.getName(), desk.intent.getComponent().getClassName());
        assertEquals(50, desk.requestCode);
    }

    @Test
    public void desktopPageOpensEmailAndSignInAndClosesOnReturn() throws Exception {
        Activity desk = start(DesktopActivity.class);
        desk.findViewById(R.id.emailbtn).performClick();
        assertEquals(SendEmailActivity.class.getName(), Lib.next(desk).getComponent().getClassName());
        desk.findViewById(R.id.loginbtn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(desk).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // A cancelled result is fed back and the looper runs for 200 ms; the desktop page must
        // then be finishing.
        shadowOf(desk).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        Host.run(200);
        assertTrue(desk.isFinishing());
    }

    @Test
    public void sendEmailAnswersEmptyBadAndGoodAddresses() throws Exception {
        StandIn.start();
        Activity send = start(SendEmailActivity.class);
        assertEquals("Please input the email address!", submit(send, R.id.editText3, "  ", R.id.button2));
        assertEquals("Sorry, Send failed, please try it later.", submit(send, R.id.editText3, "not an address", R.id.button2));
        assertEquals("A download email has been sent to the email address.", submit(send, R.id.editText3, "reader@example.com", R.id.button2));
        // The last line of the sent-mail log must end with a tab and the address just submitted,
        // so the success toast is matched by a recorded send.
        List<String> sent = Files.readAllLines(Paths.get("target/standin/runtime/sent-emails.txt"));
        assertTrue(sent.get(sent.size() - 1).endsWith("\treader@example.com"));
    }

    @Test
    public void aboutShowsTheEdition() throws Exception {
        // Each assertion starts a fresh About screen so it reads the flags anew: no flags gives
        // the base name, the paid flag adds Premium, and the desktop flag on top of paid gives
        // Pro.
        assertEquals("NaturalReader", ((TextView) start(AboutActivity.class).findViewById(R.id.textView61)).getText().toString());
        Lib.config().setpaidversion(true);
        assertEquals("NaturalReader Premium", ((TextView) start(AboutActivity.class).findViewById(R.id.textView61)).getText().toString());
        Lib.config().setDesktopversion(true);
        assertEquals("NaturalReader Pro", ((TextView) start(AboutActivity.class).findViewById(R.id.textView61)).getText().toString());
    }
}
