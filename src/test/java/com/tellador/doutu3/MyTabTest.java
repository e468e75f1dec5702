/*
 * Tests the my tab, which lists the local records stored as one listdetail string in the
 * mydoutulist preferences. Records are joined by ### and their fields by >>>: path, captions,
 * timestamp, the publish flag and one more flag. Each test seeds that string, starts MainActivity
 * and switches to the tab. It then checks the rows, the publish toggle and delete, which change
 * both the stored string and the StubServer's feed, the pull-to-refresh reload and ToolUtil's
 * relative time format.
 */
package com.tellador.doutu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyTabTest {
    /**
     * A has a newline in its captions, B is already published, and C has the latest timestamp of
     * the three.
     */
    private static final String A = "/sd/WXDouTu/a.gif>>>A1\nA2>>>20260101080000>>>0>>>0";
    private static final String B = "/sd/WXDouTu/b.gif>>>B>>>20260102080000>>>1>>>0";
    private static final String C = "/sd/WXDouTu/c.gif>>>C>>>20260103080000>>>0>>>0";

    private SharedPreferences records;
    private MyFragment my;
    /**
     * Kept so that a test can pause and resume the activity, as when returning from the form.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        records = RuntimeEnvironment.getApplication().getSharedPreferences("mydoutulist", 0);
    }

    /** Starts the app with these stored records (newest first) and opens the my tab. */
    private ListView openMyTab(String listdetail) {
        // commit writes synchronously, so the seeded string is in place before the activity
        // starts.
        records.edit().putString("listdetail", listdetail).commit();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        Host.select(activity, R.id.navigation_my);
        my = Host.fragment(activity, MyFragment.class);
        return my.getView().findViewById(R.id.list_view);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter, independent of layout.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String userid() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getString("userid", "");
    }

    /** What the server's feed shows, as the home tab would ask for it. */
    private static String feed() throws Exception {
        return Host.post("doutu/GetTuijianSt", "pagenum", "0", "pagesize", "10");
    }

    @Test
    public void listsTheStoredRecordsNewestFirst() throws Exception {
        // A malformed entry with only three fields sits between C and B; it must be skipped,
        // leaving three rows.
        ListView list = openMyTab(C + "###only>>>three>>>fields###" + B + "###" + A);
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("C", text(first, R.id.mywords));
        // The shown date is ToolUtil's format of the record's timestamp field.
        assertEquals(ToolUtil.getTime(new SimpleDateFormat("yyyyMMddHHmmss").parse("20260103080000")), text(first, R.id.datetxt));
        assertEquals("0 赞", text(first, R.id.zannum));
        assertEquals("未发表", text(first, R.id.isopen));
        assertEquals("发表", text(first, R.id.openbtn));
        assertEquals("已发表", text(row(list, 1), R.id.isopen));
        assertEquals("A1\nA2", text(row(list, 2), R.id.mywords));
        assertEquals(View.GONE, my.getView().findViewById(R.id.norecordtxt).getVisibility());

        list = openMyTab("");
        View none = my.getView().findViewById(R.id.norecordtxt);
        assertEquals(View.VISIBLE, none.getVisibility());
        records.edit().putString("listdetail", C).commit(); // made in the form meanwhile
        // Pausing and resuming reloads the records, so the newly stored C appears and the
        // empty-list text hides.
        app.pause().resume(); // back from the form
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(1, list.getCount());

        row(list, 0).findViewById(R.id.delbtn).performClick(); // the last record deleted
        // The positive button confirms the delete; the idle lets the reload run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(0, list.getCount());
    }

    @Test
    public void publishButtonTogglesTheRecordAndTheServer() throws Exception {
        ListView list = openMyTab(C);
        // Registers c.gif on the server under this app's user id before it is published.
        Host.postMade("c.gif", userid(), "me");
        View row = row(list, 0);

        // The row and the stored flag change at once; the toast only appears after an idle, and
        // the server side is polled until the feed lists c.gif.
        row.findViewById(R.id.openbtn).performClick();
        assertEquals("已发表", text(row, R.id.isopen));
        assertEquals("取消发表", text(row, R.id.openbtn));
        assertEquals("1", records.getString("listdetail", "").split(">>>")[3]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已发表，将在首页推荐。", ShadowToast.getTextOfLatestToast());
        Host.idleUntil(() -> feed().contains("c.gif"));

        // A second click unpublishes: the flag goes back to 0 and c.gif leaves the feed.
        row.findViewById(R.id.openbtn).performClick();
        assertEquals("未发表", text(row, R.id.isopen));
        assertEquals("发表", text(row, R.id.openbtn));
        assertEquals("0", records.getString("listdetail", "").split(">>>")[3]);
        shadowOf(Looper.getMainLooper()).idle();
        Host.idleUntil(() -> !feed().contains("c.gif"));
    }

    @Test
    public void deleteAsksThenRemovesTheRecordHereAndOnTheServer() throws Exception {
        final ListView list = openMyTab(C + "###" + B + "###" + A);
        Host.postMade("b.gif", userid(), "me");
        Host.post("doutu/OpenSt", "onlyfilename", "b.gif", "openid", userid());

        row(list, 1).findViewById(R.id.delbtn).performClick();
        // The negative button cancels, leaving the stored string exactly as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(C + "###" + B + "###" + A, records.getString("listdetail", ""));

        row(list, 1).findViewById(R.id.delbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting B empties its slot but keeps both separators, giving C######A; the reloaded
        // list skips the empty entry and shows two rows.
        assertEquals(C + "######" + A, records.getString("listdetail", ""));
        ListView reloaded = my.getView().findViewById(R.id.list_view);
        assertEquals(2, reloaded.getAdapter().getCount());
        assertEquals("A1\nA2", text(row(reloaded, 1), R.id.mywords));
        assertEquals("已删除！", ShadowToast.getTextOfLatestToast());
        // The server copy goes too, so b.gif leaves the feed.
        Host.idleUntil(() -> !feed().contains("b.gif"));
    }

    @Test
    public void shareToastsAndPullingDownReloadsTheList() throws Exception {
        ListView list = openMyTab(A);
        row(list, 0).findViewById(R.id.sharebtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("微信分享功能，正在开放中，请至相册中分享！", ShadowToast.getTextOfLatestToast());

        records.edit().putString("listdetail", C + "###" + A).commit(); // made in the form meanwhile
        View refresh = my.getView().findViewById(R.id.refreshLayout);
        long now = SystemClock.uptimeMillis();
        // Down, move and up events pull the layout down by 300 pixels, and the refresh this
        // triggers reloads the list from the newly stored string.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 350, 0));
        ListView reloaded = my.getView().findViewById(R.id.list_view);
        assertEquals(2, reloaded.getAdapter().getCount());
        assertEquals("C", text(row(reloaded, 0), R.id.mywords));
    }

    @Test
    public void timeIsShownByHowLongAgoItWas() {
        // Today at 12:30 shows only the time; one and two days back get a day word in front; ten
        // days back shows month and day, with the year only when that date falls in another year.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 30);
        assertEquals("12:30", ToolUtil.getTime(day.getTime()));
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("昨天 12:30", ToolUtil.getTime(day.getTime()));
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("前天 12:30", ToolUtil.getTime(day.getTime()));
        day.add(Calendar.DAY_OF_MONTH, -8);
        boolean thisYear = day.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(new SimpleDateFormat(thisYear ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm").format(day.getTime()),
                ToolUtil.getTime(day.getTime()));
        // A date a year earlier always shows the year.
        day.add(Calendar.YEAR, -1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(day.getTime()), ToolUtil.getTime(day.getTime()));
    }

    @Test
    public void openStateOfAPathWithNoRecordIsZero() {
        records.edit().putString("listdetail", B).commit();
        // Built with a null first argument and an empty list; only the lookup against stored
        // records is used here.
        LocalPicAdapter adapter = new LocalPicAdapter(null, RuntimeEnvironment.getApplication(), R.layout.listitem_localrecord, new ArrayList<>());
        // A path with no matching record gives 0 and leaves the stored string untouched.
        assertEquals(0, adapter.changeLocalDBOpenState("/sd/WXDouTu/none.gif"));
        assertEquals(B, records.getString("listdetail", ""));
    }
}
