package com.tellador.doutu3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;

import java.util.concurrent.Callable;

import org.jsoup.Jsoup;

import stubserver.StubServer;

/**
 * What the host does around the app in the tests: the server stand-in on 127.0.0.1 with
 * ConfigPara.serverDomain pointed at it, and waiting for work that other threads post to the main
 * looper.
 */
final class Host {
    private static StubServer server;

    /** A new, empty server stand-in for each test. */
    static void startServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new StubServer(0);
        ConfigPara.serverDomain = server.domain();
    }

    /** A form post to the stand-in, as another user's app would send it; returns the reply. */
    static String post(String endpoint, String... namesAndValues) throws Exception {
        return Jsoup.connect(ConfigPara.serverDomain + endpoint).ignoreContentType(true).data(namesAndValues).post().body().text();
    }

    /** Posts GenGifSt for a GIF that the user openid made, as that user's app would. */
    static void postMade(String newgifname, String openid, String nickname) throws Exception {
        post("doutu/GenGifSt", "gifmodelname", "model_wave.gif", "newwords", "A>>>B", "openid", openid,
                "nickname", nickname, "headimgurl", ConfigPara.serverDomain + "dtimg/nouser.jpg", "newgifname", newgifname);
    }

    /** Taps a bottom navigation item and lets the fragment transaction run. */
    static void select(MainActivity activity, int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's fragment of that type, or null where it has not been added. */
    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
