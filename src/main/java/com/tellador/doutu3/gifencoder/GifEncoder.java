package com.tellador.doutu3.gifencoder;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF to the stream given to start: the repeat count and each frame's delay are
 * set before its addFrame, and finish ends the file. The GIF format itself is written by
 * com.squareup.gifencoder, whose screen size is taken from the first frame.
 */
public class GifEncoder {
    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;
    private int repeat = 0;
    private int delay = 0;

    public boolean start(OutputStream os) {
        out = os;
        encoder = null;
        return os != null;
    }

    /**
     * iter is how many times the animation plays again; 0 repeats it for ever.
     */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    /**
     * ms is the delay, in milliseconds, of the frames added after this call.
     */
    public void setDelay(int ms) {
        delay = ms;
    }

    public boolean addFrame(Bitmap im) {
        int width = im.getWidth();
        int height = im.getHeight();
        int[] pixels = new int[width * height];
        im.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            if (encoder == null) {
                encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, repeat);
            }
            encoder.addImage(pixels, width, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean finish() {
        if (encoder == null) {
            return false;
        }
        try {
            encoder.finishEncoding();
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
