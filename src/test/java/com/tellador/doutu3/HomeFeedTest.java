/*
 * Covers the home feed. Entries are published through the StubServer as other users' apps would,
 * and HomeFragment shows them newest first, ten rows to a page. It asks for the next page when the
 * list comes to rest at its footer, which the tests trigger by calling the list's private scroll
 * listener directly. Waits mix timed looper idling with polling, because page loads run on
 * GetTuijianThread instances that post back to the main looper.
 */
package com.tellador.doutu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    /**
     * Number of the next entry to publish; it carries on across publish calls, so pic0 is always
     * the oldest entry and names stay unique within a test.
     */
    private int published;

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    /** Entries that other users made and published, numbered on from the last. */
    private void publish(int count) throws Exception {
        // Each entry is first posted as made by user u<n> and then opened by that same user, which
        // is what lets it show in the feed.
        for (int i = 0; i < count; i++, published++) {
            String name = "pic" + published + ".gif";
            Host.postMade(name, "u" + published, "nick" + published);
            Host.post("doutu/OpenSt", "onlyfilename", name, "openid", "u" + published);
        }
    }

    private HomeFragment startHome(final int rows) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final HomeFragment home = Host.fragment(activity, HomeFragment.class);
        // Waits for the list and for the expected row count; twelve published entries still give
        // 10 rows, one page.
        Host.idleUntil(() -> home.listView != null && home.tuijianPicAdapter.getCount() == rows);
        return home;
    }

    /** Scrolls the list to its footer and lets it come to rest, as a user's fling would. */
    private void scrollToFooter(HomeFragment home) throws Exception {
        ListView list = home.listView;
        // Selects the last position, the footer; the measure and layout at a fixed 480 by 800
        // apply that selection to the visible positions.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Reads the fragment's scroll listener from AbsListView's private field by reflection and
        // tells it that scrolling has gone idle.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void feedShowsPublishedEntriesNewestFirstAndLoadsTheNextPageAtTheFooter() throws Exception {
        publish(12);
        HomeFragment home = startHome(10);
        JSONObject first = (JSONObject) home.tuijianPicAdapter.getItem(0);
        assertEquals("nick11", first.get("nicknametxt"));
        assertEquals(ConfigPara.serverDomain + "dtimg/userupload/pic11.gif", first.get("webpic"));
        // Before any scroll, the footer already shows the end-of-list text, even though two
        // entries remain on the server.
        assertEquals("到底了。", home.loadmoretxt.getText().toString());

        scrollToFooter(home);
        assertEquals("正在加载……", home.loadmoretxt.getText().toString());
        scrollToFooter(home); // stopped once more before the reply: page 1 is asked for twice
        // Idling for two seconds runs any delayed posts. The wait for no live GetTuijianThread
        // then ensures both replies are in before the last idle applies them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(GetTuijianThread.class::isInstance));
        shadowOf(Looper.getMainLooper()).idle();
        // Twelve rows, not fourteen: the duplicate request for page 1 must not add its entries
        // twice.
        assertEquals(12, home.tuijianPicAdapter.getCount());
        assertEquals("nick0", ((JSONObject) home.tuijianPicAdapter.getItem(11)).get("nicknametxt"));
        assertEquals("到底了。", home.loadmoretxt.getText().toString());
    }

    @Test
    public void anEmptyPageAsksForTheSamePageAgain() throws Exception {
        publish(10);
        HomeFragment home = startHome(10);
        scrollToFooter(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.idleUntil(() -> "到底了。".equals(home.loadmoretxt.getText().toString()));
        // After an empty reply, pagenum stays at 1, so the next stop at the footer asks for page 1
        // again.
        assertEquals(1, home.pagenum);

        publish(1); // the oldest entry moves on to page 1
        scrollToFooter(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The retry fetches page 1, which now holds the oldest entry, nick0, and appends it as row
        // 11.
        Host.idleUntil(() -> home.tuijianPicAdapter.getCount() == 11);
        assertEquals("nick0", ((JSONObject) home.tuijianPicAdapter.getItem(10)).get("nicknametxt"));
    }

    @Test
    public void rowActionsOpenThePreviewLikeUnlikeAndShare() throws Exception {
        publish(2);
        HomeFragment home = startHome(2);
        View row = home.listView.getChildAt(0);
        TextView count = row.findViewById(R.id.zannum);
        ImageView zan = row.findViewById(R.id.zan);
        // Liking sets the count to 1 and the tag to after; a second click brings both back.
        zan.performClick();
        assertEquals("1", count.getText().toString());
        assertEquals("after", zan.getTag());
        zan.performClick();
        assertEquals("0", count.getText().toString());
        assertEquals("before", zan.getTag());

        row.findViewById(R.id.share).performClick();
        assertEquals("微信分享功能，正在开放中，敬请期待！", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        row.findViewById(R.id.sharetxt).performClick();
        assertEquals("微信分享功能，正在开放中，敬请期待！", ShadowToast.getTextOfLatestToast());

        // Tapping the picture starts PreViewActivity with that entry's URL; row 0 is the newest
        // entry, pic1.
        row.findViewById(R.id.webpic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent preview = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals(PreViewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(ConfigPara.serverDomain + "dtimg/userupload/pic1.gif", preview.getStringExtra("picurl"));
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels in decoded pictures
    public void aFeedPictureShowsInItsRowAndInThePreviewAfterThePlaceholderAndUpCloses() throws Exception {
        publish(1);
        HomeFragment home = startHome(1);
        final ImageView webpic = home.listView.getChildAt(0).findViewById(R.id.webpic);
        // The row holds a GifDrawable once the picture has been fetched and decoded.
        Host.idleUntil(() -> webpic.getDrawable() instanceof GifDrawable);
        webpic.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(home.getActivity()).getNextStartedActivity();
        // Only create runs at first, so the placeholder can be checked before the picture starts
        // loading.
        ActivityController<PreViewActivity> controller = Robolectric.buildActivity(PreViewActivity.class, tap).create();
        final ImageView image = controller.get().findViewById(R.id.image);
        assertEquals(0xFFBBBBBB, centre(((BitmapDrawable) image.getDrawable()).getBitmap())); // wait.png
        controller.start().postCreate(null).resume().visible(); // the rest of setup(): laid out, it loads

        Host.idleUntil(() -> image.getDrawable() instanceof GifDrawable);
        assertEquals(0xFF1E4E8C, centre(((GifDrawable) image.getDrawable()).getFirstFrame())); // model_wave.gif

        // The up arrow finishes the preview.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertTrue(controller.get().isFinishing());
    }
}
