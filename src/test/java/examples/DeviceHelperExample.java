/*
 * Shows in one run how the native side uses SdkHelper and wtf. The Context goes to DeviceUtils
 * first, then each helper is called and its result printed. WtfNatives replaces the native methods
 * behind wtf, so the config entry written before the wtf call decides what those methods receive
 * and return.
 */
package examples;

import android.content.Context;

import com.chartboost.heliumsdk.impl.DeviceUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import common.SdkHelper;
import common.wtf;

/** The native side's part: hands DeviceUtils the Context, then calls SdkHelper and wtf as the game's C++ does. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "common", shadows = DeviceHelperExample.WtfNatives.class)
public class DeviceHelperExample {

    /** Plays the game's C++ behind wtf: prints what it receives and answers from it. */
    @Implements(wtf.class)
    public static class WtfNatives {
        /**
         * Static so a test can read the last value after the call returns; it holds whatever the
         * previous call passed, null included.
         */
        public static String receivedAdid;

        @Implementation
        protected static String wtf(Context ctx, String adid) {
            receivedAdid = adid;
            System.out.println("native wtf <- adid " + adid);
            // A null adid yields "", otherwise the adid prefixed with sdk:, which is what
            // SdkHelperTest expects.
            return adid == null ? "" : "sdk:" + adid;
        }

        @Implementation
        protected static boolean iswtfCheckok(Context ctx) {
            System.out.println("native iswtfCheckok <- " + ctx.getPackageName());
            // True whenever the context has a package name.
            return ctx.getPackageName() != null;
        }
    }

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Must come first, because every later helper call works from this context.
        DeviceUtils.setContext(ctx);
        System.out.println("di " + SdkHelper.di());
        System.out.println("gctm " + SdkHelper.gctm());
        System.out.println("gfit " + SdkHelper.gfit());
        System.out.println("ghs " + SdkHelper.ghs());
        System.out.println("gls " + SdkHelper.gls());
        System.out.println("gms " + SdkHelper.gms());
        System.out.println("gso " + SdkHelper.gso());
        System.out.println("gsv adb_enabled " + SdkHelper.gsv("adb_enabled"));
        System.out.println("gtzs " + SdkHelper.gtzs());
        System.out.println("isa " + SdkHelper.isa());
        // Written before the reads below, so they print 7 and hero.
        SdkHelper.ppl("game", "level", 7);
        SdkHelper.pps("game", "name", "hero");
        System.out.println("gpfl game level " + SdkHelper.gpfl("game", "level"));
        System.out.println("gps game name " + SdkHelper.gps("game", "name"));
        // Must come before the wtf call at the end, which then receives ad-42.
        SdkHelper.pps("config", "wtf", "{\"fb\":{\"adid\":\"ad-42\"}}");
        System.out.println("gjs wtf fb " + SdkHelper.gjs("wtf", "fb"));
        System.out.println("guc " + SdkHelper.guc("level up"));
        System.out.println("ihe " + SdkHelper.ihe());
        // Port 0 picks a free port; the handler answers with the request URI it received.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("you asked for " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("ghs(url) " + SdkHelper.ghs("http://127.0.0.1:" + server.getAddress().getPort() + "/news?id=3"));
        // Stopped right after the single request it serves.
        server.stop(0);
        System.out.println("iref true " + SdkHelper.iref("true") + ", iref false " + SdkHelper.iref("false"));
        SdkHelper.s();
        SdkHelper.wc();
        SdkHelper.ue("level_7");
        System.out.println("wtf " + wtf.wtf(ctx));
        System.out.println("iswtfok " + wtf.iswtfok(ctx));
    }
}
