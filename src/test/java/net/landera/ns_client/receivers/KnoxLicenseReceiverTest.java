/*
 * Checks the two-step Knox licence activation in KnoxLicenseReceiver. activateLicence submits the
 * Knox key, and the result arrives as a KNOX_LICENSE_STATUS broadcast. When the receiver sees
 * "success" in that broadcast, it goes on to activate the ELM key, whose result arrives as
 * LICENSE_STATUS. Any other status ends the chain there.
 */
package net.landera.ns_client.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.landera.ns_client.Given;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KnoxLicenseReceiverTest {
    /**
     * Action strings used both to read the recorded broadcasts and to build the intents fed to the
     * receiver.
     */
    private static final String KNOX_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private static final String ELM_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";

    @Test
    public void theLicenceServerRefusesTheKnoxKey() {
        // The licence server answers "fail" for the Knox key, and that answer is broadcast back.
        KnoxLicenseReceiver.activateLicence(Given.app());
        assertEquals("fail", Given.broadcasts(KNOX_STATUS).get(0).getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS"));
    }

    @Test
    public void onlyAKnoxSuccessActivatesTheElmKey() {
        KnoxLicenseReceiver receiver = new KnoxLicenseReceiver();
        // A "fail" status does not start ELM activation, so no ELM broadcast is sent.
        receiver.onReceive(Given.app(), new Intent(KNOX_STATUS).putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail"));
        assertTrue(Given.broadcasts(ELM_STATUS).isEmpty());
        receiver.onReceive(Given.app(), new Intent(KNOX_STATUS).putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "success"));
        // A "success" starts ELM activation, whose own result also comes back as "fail".
        assertEquals("fail", Given.broadcasts(ELM_STATUS).get(0).getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS"));
    }
}
