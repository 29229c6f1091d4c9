package com.talnerio.naturalreader.server;

import android.widget.EditText;

import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.activities.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** LoginActivity's serial-number check goes to the licence server, which refuses it: the app stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SerialCheckTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void serialNumberIsRefused() {
        Host.grantPermissions();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editText)).setText("NR2010-1234-5678");
        login.findViewById(R.id.button).performClick();
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) Host.run(1000);
        assertEquals("Invalid serialnumber.", ShadowToast.getTextOfLatestToast());
        ConfigManager config = ConfigManager.getConfigManager(login);
        assertFalse(config.ispaidversion());
        assertFalse(config.isLoginSuccess());
        assertFalse(login.isFinishing());
    }
}
