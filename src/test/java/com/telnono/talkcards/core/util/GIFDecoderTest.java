/*
 * Checks GIFDecoder against reference pixel dumps, its delay and loop-count getters, and what it
 * keeps when the input is cut short or isn't a GIF. Each test loads GIF bytes from the classpath
 * and decodes them through an in-memory stream.
 */
package com.telnono.talkcards.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GIFs under /gif are written by ImageMagick (anim, single, and noise: 256 colours,
 * interlaced) or by hand (layers: local colour table, transparency and the three disposals);
 * each .rgba beside them is ImageMagick's own decoding of every whole frame.
 */
@RunWith(RobolectricTestRunner.class)
public class GIFDecoderTest {

    /**
     * Loads a resource under /gif; for a missing name getResourceAsStream gives null, so the test
     * fails here with a NullPointerException.
     */
    private static byte[] bytes(String resource) throws IOException {
        InputStream in = GIFDecoderTest.class.getResourceAsStream("/gif/" + resource);
        byte[] data = in.readAllBytes();
        in.close();
        return data;
    }

    private static GIFDecoder decode(byte[] data) {
        GIFDecoder gif = new GIFDecoder();
        gif.read(new ByteArrayInputStream(data));
        return gif;
    }

    @Test
    public void framesMatchAReferenceDecoder() throws IOException {
        for (String name : new String[] { "anim", "single", "noise", "layers" }) {
            GIFDecoder gif = decode(bytes(name + ".gif"));
            byte[] rgba = bytes(name + ".rgba");
            // Width and height come from the first frame; every frame has this size, since each
            // one is a copy of the same canvas.
            int width = gif.getBitmap().getWidth(), height = gif.getBitmap().getHeight();
            // The .rgba file holds 4 bytes per pixel for every frame in turn, so its length over
            // one frame's byte count is the expected frame count.
            assertEquals(name, rgba.length / (4 * width * height), gif.getFrameCount());
            // i is not reset per frame, because the reference frames lie one after another in the
            // same array.
            for (int frame = 0, i = 0; frame < gif.getFrameCount(); frame++) {
                Bitmap bitmap = gif.getFrame(frame);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++, i += 4) {
                        // The reference bytes come as R, G, B, A, and Color.argb takes alpha
                        // first, so the fourth byte moves to the front.
                        int expected = Color.argb(rgba[i + 3] & 0xFF, rgba[i] & 0xFF, rgba[i + 1] & 0xFF, rgba[i + 2] & 0xFF);
                        int actual = bitmap.getPixel(x, y);
                        String where = name + " frame " + frame + " at " + x + "," + y;
                        // For a fully transparent reference pixel only the alpha is compared; its
                        // colour channels are left out.
                        if (Color.alpha(expected) == 0) {
                            assertEquals(where, 0, Color.alpha(actual));
                        } else {
                            // Comparing hex strings makes a failure show both colours readably.
                            assertEquals(where, Integer.toHexString(expected), Integer.toHexString(actual));
                        }
                    }
                }
            }
        }
    }

    @Test
    public void delaysAndLoopCountComeFromTheExtensions() throws IOException {
        GIFDecoder gif = decode(bytes("anim.gif"));
        // The delays are in milliseconds, ten times the hundredths stored in the graphic control
        // extension.
        assertEquals(200, gif.getDelay(0));
        assertEquals(500, gif.getDelay(1));
        // anim has two frames, so index 2 is outside and gives -1 and null.
        assertEquals(-1, gif.getDelay(2));
        assertNull(gif.getFrame(2));
        assertEquals(0, gif.getLoopCount());

        // The same decoder reads a second GIF, which proves read resets the frames, delays and
        // loop count left by anim.
        gif.read(new ByteArrayInputStream(bytes("single.gif")));
        assertEquals(1, gif.getFrameCount());
        assertEquals(0, gif.getDelay(0));
        assertEquals(1, gif.getLoopCount());
    }

    @Test
    public void brokenDataKeepsTheFramesDecodedBeforeIt() throws IOException {
        byte[] anim = bytes("anim.gif");
        // Dropping the last 20 bytes breaks the second image; the first frame must survive the
        // caught exception.
        assertEquals(1, decode(Arrays.copyOf(anim, anim.length - 20)).getFrameCount());

        // Data without the GIF signature is refused before any frame is drawn.
        GIFDecoder notAGif = decode("PNG image".getBytes());
        assertEquals(0, notAGif.getFrameCount());
        assertNull(notAGif.getBitmap());
    }
}
