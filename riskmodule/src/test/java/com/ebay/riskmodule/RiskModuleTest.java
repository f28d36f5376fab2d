/*
 * Robolectric tests that drive RiskModule against a local HTTP server, started for each test on a
 * free port with a one-second send interval. Each test points the module at the server's /config,
 * so endpoint_url and send_interval come from there. Posted payloads are read back through
 * nextPayload with a timeout, and an empty result means nothing arrived in that time. @After
 * queues a stop of the loop and then shuts the server down.
 */
package com.ebay.riskmodule;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RiskServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RiskModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RiskModule module = new RiskModule();
    private RiskServerStub server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and 1 is the send_interval the configuration
        // will report.
        server = new RiskServerStub(0, 1);
        module.setConfigUrl(server.getUrl() + "/config");
    }

    @After
    public void stopServer() {
        module.stop();
        server.stop();
    }

    @Test
    public void initKeepsTheGuidKeyUntilForcedToRenewIt() {
        String key = module.init(context, "app-guid", SourceApp.MERCHANT_SDK, "US");
        // A forceRenewId of "false" keeps the stored guid.
        assertEquals(key, module.init(context, "app-guid", SourceApp.MERCHANT_SDK, "LIVE", "US", false, "false"));

        String renewed = module.init(context, "app-guid", SourceApp.MERCHANT_SDK, "LIVE", "US", false, "true");
        assertNotEquals(key, renewed);
        // A fresh instance reads the renewed guid back from SharedPreferences.
        assertEquals(renewed, new RiskModule().init(context, "app-guid", SourceApp.MERCHANT_SDK, "US"));

        assertThrows(IllegalArgumentException.class, () -> module.init(context, "", SourceApp.MERCHANT_SDK, "US"));
        assertThrows(IllegalArgumentException.class, () -> module.init(null, "app-guid", SourceApp.MERCHANT_SDK, "US"));
    }

    @Test
    public void payloadHoldsTheModulesFieldsAndValues() throws Exception {
        module.init(context, "app-guid", SourceApp.MERCHANT_SDK, "SANDBOX", "US", "user-7");
        assertEquals("user-7", module.getRiskPayload().getString("user_id"));

        String key = module.init(context, "app-guid", SourceApp.MERCHANT_SDK, "SANDBOX", "US", false, null, "token-1");
        module.setValue("screen", "checkout");
        JSONObject payload = module.getRiskPayload();
        // KEY_REGISTRATION_ID is notif_token, so the registrationId passed to init appears there.
        assertEquals("token-1", payload.getString("notif_token"));
        assertEquals("checkout", payload.getString("screen"));
        assertEquals(key, payload.getString("guid"));
        assertEquals("app-guid", payload.getString("app_guid"));
        assertEquals("MERCHANT_SDK", payload.getString("source_app"));
        assertEquals("SANDBOX", payload.getString("environment"));
        assertEquals("US", payload.getString("site"));
        // This must match the version in riskmodule.properties on the test classpath.
        assertEquals("1.0.0", payload.getString("library_version"));
        assertEquals(Build.VERSION.RELEASE, payload.getString("os_version"));
        assertEquals(Build.MODEL, payload.getString("device_model"));
        assertEquals(context.getPackageName(), payload.getString("app_id"));
        assertTrue(payload.getLong("timestamp") > 0);
        // No pairing id was generated, and a null put leaves the key out.
        assertFalse(payload.has("pairing_id"));

        module.setValue(IRiskModule.KEY_REGISTRATION_ID, "token-2");
        // A null value removes the key, so screen disappears from the next payload.
        module.setValue("screen", null);
        payload = module.getRiskPayload();
        assertEquals("token-2", payload.getString("notif_token"));
        assertFalse(payload.has("screen"));
    }

    @Test
    public void sendRiskPayloadPostsThePayloadToTheConfiguredEndpoint() throws Exception {
        String key = module.init(context, "app-guid", SourceApp.MERCHANT_SDK, "US");
        module.sendRiskPayload();

        // The POST happens on the module's thread, so the test waits up to 5 seconds for it.
        JSONObject payload = new JSONObject(server.nextPayload(5000));
        assertEquals(key, payload.getString("guid"));
        // The endpoint_url entry proves that configuration entries are carried in the payload.
        assertEquals(server.getUrl() + "/collect", payload.getString("endpoint_url"));
    }

    @Test
    public void loopSendsUntilPausedAndStopped() throws Exception {
        String key = module.init(context, "app-guid", SourceApp.MERCHANT_SDK, "US");
        module.start();
        // The second start is queued behind the first and finds the loop already set.
        module.start();
        // The first send comes at delay 0. None arrives within the next 500 ms, and the next tick
        // follows about one second later.
        assertNotNull(server.nextPayload(5000));
        assertNull("a second start starts no second loop", server.nextPayload(500));
        assertNotNull("the loop sends every send_interval", server.nextPayload(3000));

        module.pause();
        // Ticks keep running during the 2.5 seconds but send nothing while paused.
        assertNull(server.nextPayload(2500));
        // resume(true) sends at once and returns the guid.
        assertEquals(key, module.resume(true));
        assertNotNull(server.nextPayload(5000));

        module.stop();
        // The sleep lets the queued stop run. The loop then drains any payload from a send that
        // was already under way.
        Thread.sleep(500);
        while (server.nextPayload(0) != null) {
            // A send that began before the stop.
        }
        // With the loop cancelled, 2.5 seconds pass with no payload.
        assertNull(server.nextPayload(2500));
    }

    @Test
    public void pairingIdsAreGeneratedKeptAndRemoved() throws Exception {
        module.init(context, "app-guid", SourceApp.MERCHANT_SDK, "US");
        String pairingId = module.generatePairingId("buyer@example.com");
        // The same email and the same guid give the same id.
        assertEquals(pairingId, module.generatePairingId("buyer@example.com"));
        assertEquals(pairingId, module.getPairingID());
        assertEquals(pairingId, module.getRiskPayload().getString("pairing_id"));

        // The no-argument form is random, so it differs from the email-based id.
        assertNotEquals(pairingId, module.generatePairingId());
        module.removePairingId();
        assertNull(module.getPairingID());
        assertFalse(module.getRiskPayload().has("pairing_id"));
        assertThrows(IllegalArgumentException.class, () -> module.generatePairingId(""));
    }

    @Test
    public void useTlsSendsNothingOverHttp() throws Exception {
        module.init(context, "app-guid", SourceApp.MERCHANT_SDK, "LIVE", "US", true);
        // With useTLS set, request refuses both the http configuration GET and this http endpoint,
        // so no payload reaches the server.
        module.setValue("endpoint_url", server.getUrl() + "/collect");
        module.sendRiskPayload();

        assertNull(server.nextPayload(1500));
    }
}
