/*
 * Starts a StubServer, points ConfigPara.serverDomain at it and launches MainActivity under
 * Robolectric. It then runs the main looper for about two seconds and prints every shown text of
 * the activity window, then of any dialog still showing. serverDomain is set before the activity
 * is built, so anything the activity reads from it at startup already names the server.
 */
package com.tellador.doutu3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The README's start command, doing only the host's part: it starts the server stand-in on
 * 127.0.0.1, points ConfigPara.serverDomain at it, launches MainActivity under Robolectric and
 * prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the system property port; with none set, 0 is passed.
        StubServer server = new StubServer(Integer.getInteger("port", 0));
        ConfigPara.serverDomain = server.domain();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each round runs the main looper and then sleeps 10 ms, so background threads have real
        // time to post their results; idling alone would not wait for them.
        for (int i = 0; i < 200; i++) { // two seconds for the first page of the feed
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        StringBuilder screen = new StringBuilder("=== Screen of MainActivity (server stand-in at " + server.domain() + ")\n");
        printTexts(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("=== Dialog on top\n");
            printTexts(dialog.getWindow().getDecorView(), screen);
        }
        System.out.print(screen);
        server.stop();
    }

    /**
     * Walks the view tree depth first and appends each non-empty TextView text, trimmed. A hidden
     * view returns at once, and with it its whole subtree, because isShown is false under any
     * hidden ancestor.
     */
    private static void printTexts(View view, StringBuilder screen) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().trim();
            // A 75-character text prints as its first 60 characters followed by an ellipsis.
            screen.append(text.length() > 60 ? text.substring(0, 60) + "…" : text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
