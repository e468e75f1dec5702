/*
 * Exercises the template form under Robolectric against a fresh StubServer for each test. The
 * model tab list opens FormActivity for a template, and generating draws the captions into a GIF
 * saved under WXDouTu on external storage and recorded in the mydoutulist preferences. Publishing
 * puts that GIF in the server's feed, and every failure path brings the generate button back with
 * no file or record kept. The helpers build on one another: modelList, then openForm, then
 * generate, each starting from a new MainActivity kept in main.
 */
package com.tellador.doutu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Canvas.drawText draws only in this mode
public class FormActivityTest {

    /**
     * Runs before each test, so every test sees a new server with serverDomain pointing at it.
     */
    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    /**
     * Set by modelList, so that openForm can read the intent this activity started.
     */
    private MainActivity main;

    /** The model tab's list, as MainActivity shows it. */
    private ListView modelList() {
        // Every call builds a new MainActivity, so calling it twice behaves like a restart.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.select(main, R.id.navigation_model);
        return Host.fragment(main, ModelFragment.class).getView().findViewById(R.id.list_view);
    }

    /** The form of the first template, opened from the model tab. */
    private FormActivity openForm() {
        ListView list = modelList();
        // The row view is taken from the adapter rather than from the list's children, so the
        // click does not depend on the list being laid out; position 0 is the first template.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Pops the intent that the click started; building FormActivity with it passes the
        // template's extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FormActivity.class, intent).setup().get();
    }

    private static void grant() {
        // Grants both permissions on the application shadow, so FormActivity's permission checks
        // pass instead of requesting them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }

    /** Types the first caption, leaves the second to its default and generates. */
    private FormActivity generate() throws Exception {
        final FormActivity form = openForm();
        // Only the first caption is typed; the second is left empty, and its hint is what ends up
        // in the record.
        form.editTextList.get(0).setText("Hi");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        grant();
        form.findViewById(R.id.button_gen).performClick();
        // Generation finishes off the main thread, so this polls until the tip text shows the
        // completion message, failing after ten seconds.
        Host.idleUntil(() -> "动图已完成。".equals(((TextView) form.findViewById(R.id.tiptext)).getText().toString()));
        return form;
    }

    /**
     * Counts near-white pixels, whose smallest channel is above 200; the test reads a count above
     * 0 as a frame that carries drawn caption text.
     */
    private static int whitePixels(Bitmap frame) {
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int white = 0;
        for (int pixel : pixels) {
            if (Math.min(Math.min(Color.red(pixel), Color.green(pixel)), Color.blue(pixel)) > 200) {
                white++;
            }
        }
        return white;
    }

    @Test
    public void modelTabListsTheTemplatesAndOpensTheForm() throws Exception {
        modelList();
        final ListView list = modelList(); // started again, as after a rotation: each template once
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("下雨了\n没带伞\n淋湿了\n", ((TextView) row.findViewById(R.id.mywords)).getText().toString());
        final ImageView example = row.findViewById(R.id.gifpng);
        // The example picture loads asynchronously, so this waits until the row's image actually
        // has a drawable.
        Host.idleUntil(() -> example.getDrawable() != null);

        // Clicking position 1 opens the rain template; the intent extras name its example and
        // model resources.
        list.performItemClick(row, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("eg_rain", intent.getStringExtra("egname"));
        assertEquals("model_rain", intent.getStringExtra("modelname"));
    }

    @Test
    public void generateDrawsTheCaptionsOnTheirFramesAndSavesTheGif() throws Exception {
        FormActivity form = generate();
        LinearLayout inputs = form.findViewById(R.id.dynamicView);
        // The dynamic view holds a label and then an edit text for each caption, so child 2 is the
        // second label and child 3 is its edit text.
        assertEquals("第2句", ((TextView) inputs.getChildAt(2)).getText().toString());
        assertEquals("再见", ((EditText) inputs.getChildAt(3)).getHint().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.button_open).getVisibility());
        assertTrue(form.findViewById(R.id.button_gen).isEnabled());
        assertEquals(100, ((ProgressBar) form.findViewById(R.id.progressbar)).getProgress());

        File gif = new File(form.newGifPath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "WXDouTu"), gif.getParentFile());
        GifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        assertEquals(GifDecoder.STATUS_OK, decoder.read(Files.readAllBytes(gif.toPath())));
        // Four frames whose delays alternate 100 and 200 ms. advance has to run before
        // getNextFrame for each index, or the decoder would return the same frame again.
        assertEquals(4, decoder.getFrameCount());
        int[] delays = {100, 200, 100, 200};
        for (int i = 0; i < 4; i++) {
            decoder.advance();
            assertEquals(delays[i], decoder.getDelay(i));
            // Frame 2 must have no near-white pixels, and every other frame must have some.
            assertEquals("frame " + i, i != 2, whitePixels(decoder.getNextFrame()) > 0);
        }

        SharedPreferences records = form.getSharedPreferences("mydoutulist", 0);
        // A record is its fields joined by >>>: the path, the captions joined by a newline, a
        // timestamp, then the open flag, which is 0 before publishing.
        String[] record = records.getString("listdetail", "").split(">>>");
        assertEquals(form.newGifPath, record[0]);
        assertEquals("Hi\n再见", record[1]);
        assertEquals("0", record[3]);
    }

    @Test
    public void publishingFromTheFormPutsTheGifInTheFeed() throws Exception {
        final FormActivity form = generate();
        // The part after the last slash is the name under which the feed URL lists the upload.
        String name = form.newGifPath.substring(form.newGifPath.lastIndexOf('/') + 1);
        form.findViewById(R.id.button_open).performClick();
        // The stored open flag turns to 1 as soon as the button is clicked, before the server has
        // replied.
        assertEquals("1", form.getSharedPreferences("mydoutulist", 0).getString("listdetail", "").split(">>>")[3]);

        SharedPreferences login = form.getSharedPreferences("login", 0);
        String[] page = {"{}"};
        // Polls feed page 0 until the reply no longer contains an empty list; page is a
        // one-element array so that the lambda can keep the last reply for parsing below.
        Host.idleUntil(() -> !(page[0] = Host.post("doutu/GetTuijianSt", "pagenum", "0", "pagesize", "10")).contains("[]"));
        JSONObject entry = new JSONObject(page[0]).getJSONArray("piclist").getJSONObject(0);
        // The feed entry carries the upload URL, plus the nickname and head image stored under
        // login.
        assertEquals(ConfigPara.serverDomain + "dtimg/userupload/" + name, entry.getString("webpic"));
        assertEquals(login.getString("username", ""), entry.getString("nicknametxt"));
        assertEquals(login.getString("headimgurl", ""), entry.getString("headimg"));

        form.findViewById(R.id.button_sharepic).performClick();
        assertEquals("微信分享功能，正在开放中，请至相册中分享！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void generateErrorPaths() throws Exception {
        FormActivity form = openForm();
        form.findViewById(R.id.button_gen).performClick(); // permissions not granted yet
        // With nothing granted, the click asks for two permissions instead of generating.
        assertEquals(2, shadowOf(form).getLastRequestedPermission().requestedPermissions.length);
        // Request code 1 with both permissions denied must produce the denial toast.
        form.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());

        grant();
        String rawwords = form.myrawwords;
        form.myrawwords += ">>>2-2-多余"; // a template whose slot count is short of its captions
        generateFails(form);

        form.myrawwords = rawwords;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "WXDouTu");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file where the folder should be: the GIF can't be written
        generateFails(form);

        // a form whose template matched nothing (no slots), and one whose model is no drawable
        generateFails(Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("egname", "none").putExtra("modelname", "model_wave")).setup().get());
        generateFails(Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("egname", "eg_wave").putExtra("modelname", "none")).setup().get());
    }

    /** Generate takes the error path: the button comes back, and no GIF is kept or recorded. */
    private static void generateFails(FormActivity form) throws Exception {
        final View button = form.findViewById(R.id.button_gen);
        button.performClick();
        // The button is disabled as soon as generation starts and enabled again once the failure
        // has been handled. Waiting for that also gives the worker time to finish before the
        // checks below.
        assertFalse(button.isEnabled());
        Host.idleUntil(button::isEnabled);
        assertEquals("", form.newGifPath);
        assertEquals("", form.getSharedPreferences("mydoutulist", 0).getString("listdetail", ""));
    }

    @Test
    public void upArrowClosesTheForm() {
        FormActivity form = openForm();
        // The up arrow needs an action bar; clicking android.R.id.home must finish the form.
        assertNotNull(form.getActionBar());
        shadowOf(form).clickMenuItem(android.R.id.home);
        assertTrue(form.isFinishing());
    }
}
