package com.talnerio.naturalreader.server;

import android.widget.EditText;

import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.activities.SendEmailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SendEmailActivity sends the typed address to the send-e-mail service, which records it. */
@RunWith(RobolectricTestRunner.class)
public class SendEmailTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void addressReachesTheServer() throws Exception {
        String address = "reader+" + System.nanoTime() + "@example.com";
        SendEmailActivity send = Robolectric.setupActivity(SendEmailActivity.class);
        ((EditText) send.findViewById(R.id.editText3)).setText(" " + address + " ");
        send.findViewById(R.id.button2).performClick();
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) Host.run(1000);
        assertEquals("A download email has been sent to the email address.", ShadowToast.getTextOfLatestToast());
        List<String> sent = Files.readAllLines(Paths.get("target/standin/runtime/sent-emails.txt"), StandardCharsets.UTF_8);
        assertTrue(sent.get(sent.size() - 1).endsWith("\t" + address));
    }
}
