/*
 * Checks MainActivity's startup and tabs against a fresh StubServer. Bottom navigation adds each
 * tab's fragment once and hides the others. The privacy dialog shows until its agree button stores
 * y under agree/isagress. The first start stores one generated identity under login, which later
 * starts keep and the my tab shows.
 */
package com.tellador.doutu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    /**
     * Each call builds a new activity on the same application, so preferences written by an
     * earlier start persist; the extra idle runs work posted during setup.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A fragment counts as shown only when it is added and not hidden, because switching tabs
     * hides fragments instead of removing them.
     */
    private static boolean shown(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    @Test
    public void tabsSwitchBetweenHomeModelAndMy() {
        MainActivity activity = start();
        assertTrue(shown(Host.fragment(activity, HomeFragment.class)));
        // Only the home fragment exists at start; each other tab adds its fragment on first
        // selection, which gives three at the end.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        Host.select(activity, R.id.navigation_model);
        assertTrue(shown(Host.fragment(activity, ModelFragment.class)));
        assertFalse(shown(Host.fragment(activity, HomeFragment.class)));

        Host.select(activity, R.id.navigation_my);
        assertTrue(shown(Host.fragment(activity, MyFragment.class)));
        assertFalse(shown(Host.fragment(activity, ModelFragment.class)));

        Host.select(activity, R.id.navigation_home);
        assertTrue(shown(Host.fragment(activity, HomeFragment.class)));
        assertFalse(shown(Host.fragment(activity, MyFragment.class)));
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void agreeingToThePrivacyDialogIsStoredAndNotAskedAgain() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getWindow().findViewById(R.id.tv_agree).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("y", RuntimeEnvironment.getApplication().getSharedPreferences("agree", 0).getString("isagress", ""));
        start();
        // Only one dialog was shown across both starts, so the stored answer keeps it from showing
        // the second time.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void firstStartMakesOneIdentityThatTheMyTabShows() {
        start();
        SharedPreferences login = RuntimeEnvironment.getApplication().getSharedPreferences("login", 0);
        String userid = login.getString("userid", "");
        String username = login.getString("username", "");
        // The id is default followed by ten hex digits, and the name reuses those digits after
        // USER, so default0123456789 gives USER0123456789.
        assertTrue(userid.matches("default[0-9a-f]{10}"));
        assertEquals("USER" + userid.substring("default".length()), username);
        assertEquals(ConfigPara.serverDomain + "dtimg/nouser.jpg", login.getString("headimgurl", ""));

        MainActivity again = start();
        // A second start keeps the same id instead of generating a new one.
        assertEquals(userid, login.getString("userid", ""));
        Host.select(again, R.id.navigation_my);
        TextView nickname = Host.fragment(again, MyFragment.class).getView().findViewById(R.id.nicknametxt);
        assertEquals(username, nickname.getText().toString());
    }
}
