/*
 * Checks SdkHelper and wtf against Robolectric's device. DeviceUtils receives the application
 * context before each test so the helpers can reach system services, preferences and settings.
 * Device facts are set through shadows and Settings.Global before they are read, preferences are
 * written and read back by file and key, and HTTP reads go to a local server. The native methods
 * behind wtf are replaced by WtfNatives, which works only because the common package is
 * instrumented.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.chartboost.heliumsdk.impl.DeviceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import examples.DeviceHelperExample.WtfNatives;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "common", shadows = WtfNatives.class)
public class SdkHelperTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceUtils.setContext(app);
    }

    @Test
    public void deviceAndAppFactsComeFromTheDevice() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator and an absent SIM are set on the shadow before any read, so the expected
        // values do not depend on the host.
        shadowOf(telephony).setSimOperator("20801");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // auto_time is written as 1 so the settings read has a known value.
        Settings.Global.putInt(app.getContentResolver(), "auto_time", 1);
        assertEquals(Build.VERSION.SDK_INT, SdkHelper.di());
        assertEquals(Build.MODEL, SdkHelper.gms());
        assertEquals(Build.HOST, SdkHelper.ghs());
        assertEquals(TimeZone.getDefault().getID(), SdkHelper.gtzs());
        assertEquals("20801", SdkHelper.gso());
        assertTrue(SdkHelper.isa());
        assertEquals(1, SdkHelper.gsv("auto_time"));
        // Allows up to ten seconds of difference from the test's own clock.
        assertTrue(Math.abs(System.currentTimeMillis() - SdkHelper.gctm()) < 10_000);
    }

    @Test
    public void preferencesRoundTripAndMissingEntriesAreEmpty() {
        SdkHelper.ppl("save", "score", 120);
        SdkHelper.pps("save", "hero", "knight");
        assertEquals(120, SdkHelper.gpfl("save", "score"));
        assertEquals("knight", SdkHelper.gps("save", "hero"));
        // A missing key reads as 0 and a missing file as "", not null.
        assertEquals(0, SdkHelper.gpfl("save", "none"));
        assertEquals("", SdkHelper.gps("other", "hero"));
    }

    @Test
    public void jsonFieldOfTheConfigAndUpperCase() {
        // The JSON is stored under key ads in the config preferences, and the field unit is read
        // out of it.
        SdkHelper.pps("config", "ads", "{\"unit\":\"banner\"}");
        assertEquals("banner", SdkHelper.gjs("ads", "unit"));
        assertEquals("", SdkHelper.gjs("missing", "unit"));
        assertEquals("GAME OVER", SdkHelper.guc("game over"));
    }

    @Test
    public void httpGetReturnsTheBodyAndEmptyOnFailure() throws Exception {
        // Port 0 lets the system pick a free port; the handler sends back the query string as the
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/?level=9";
        assertEquals("level=9", SdkHelper.ghs(url));
        server.stop(0);
        // With the server stopped, the same request fails and comes back empty instead of
        // throwing.
        assertEquals("", SdkHelper.ghs(url));
        assertTrue(SdkHelper.ihe());
    }

    @Test
    public void irefTellsWhetherACommandEndedWell() {
        // true and false are the standard programs that end with status 0 and 1; a name that
        // cannot be run also gives false.
        assertTrue(SdkHelper.iref("true"));
        assertFalse(SdkHelper.iref("false"));
        assertFalse(SdkHelper.iref("no-such-command-here"));
    }

    @Test
    public void startWorkAndEventsAreLogged() {
        SdkHelper.s();
        SdkHelper.wc();
        SdkHelper.ue("boss_won");
        StringBuilder logged = new StringBuilder();
        // Each message is joined with a trailing semicolon, so both the order and the count of
        // messages are checked.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeviceUtils")) {
            logged.append(item.msg).append(';');
        }
        assertEquals("start;workContent;umEvent boss_won;", logged.toString());
    }

    @Test
    public void wtfHandsTheConfiguredAdidToTheNativeSide() {
        // With no wtf entry in config, the native side receives null and answers "".
        assertEquals("", wtf.wtf(app));
        assertNull(WtfNatives.receivedAdid);
        // Once the entry exists, its fb.adid value is what reaches the native method.
        SdkHelper.pps("config", "wtf", "{\"fb\":{\"adid\":\"ad-7\"}}");
        assertEquals("sdk:ad-7", wtf.wtf(app));
        assertEquals("ad-7", WtfNatives.receivedAdid);
        assertTrue(wtf.iswtfok(app));
    }
}
