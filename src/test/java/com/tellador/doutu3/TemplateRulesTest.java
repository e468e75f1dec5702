package com.tellador.doutu3;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void laterCaptionWinsAnOverlappingFrame() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ArrayList<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            frames.add(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        }
        CreateGifThread thread = new CreateGifThread(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
                frames, new ArrayList<>(Arrays.asList(100, 100, 100)), "A>>>B", "0-1-x>>>1-2-y", "m.gif");
        thread.encodeGif("overlap");
        assertEquals("A", thread.newtagmap.get(0));
        assertEquals("B", thread.newtagmap.get(1));
        assertEquals("B", thread.newtagmap.get(2));
    }

    @Test
    public void modelConfigParsing() throws Exception {
        assertEquals("a\nb\n", InitData.getWords("0-1-a>>>2-3-b"));

        // A short line ends reading; the templates before it stay.
        File apk = folder.newFile("assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/model.config"));
            zip.write("a.jpg###a.gif###1###0-1-x###eg_a\nb.jpg###b.gif\nc.jpg###c.gif###1###0-1-z###eg_c\n".getBytes(StandardCharsets.UTF_8));
        }
        final AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        List<GifInfo> templates = InitData.getModelConfigAndInit(context);
        assertEquals(1, templates.size());
        assertEquals("eg_a", templates.get(0).getEgname());
        assertEquals("x\n", templates.get(0).getMywords());
    }

    @Test
    public void openStateOfTheMatchingRecordChanges() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("mydoutulist", 0).edit()
                .putString("listdetail", "/s/b.gif>>>B>>>20260102030405>>>0>>>0###/s/a.gif>>>A>>>20260101030405>>>0>>>0").commit();
        assertEquals(1, ToolUtil.changeLocalDBOpenState(context, "/s/a.gif", "1"));
        assertEquals("/s/b.gif>>>B>>>20260102030405>>>0>>>0###/s/a.gif>>>A>>>20260101030405>>>1>>>0",
                context.getSharedPreferences("mydoutulist", 0).getString("listdetail", ""));
        assertEquals(0, ToolUtil.changeLocalDBOpenState(context, "/s/none.gif", "1"));
        assertEquals("/s/b.gif>>>B>>>20260102030405>>>0>>>0###/s/a.gif>>>A>>>20260101030405>>>1>>>0",
                context.getSharedPreferences("mydoutulist", 0).getString("listdetail", ""));
    }
}
