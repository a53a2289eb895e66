/*
 * Runs GifDecoder over the saturn raw resource and over broken streams, joining each decoder
 * thread before reading the callback reports it recorded.
 */
package com.belvalor.android.gifdecoder;

import static org.junit.Assert.*;

import com.belvalor.android.wallpapersaturn.R;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderTest {
    private final List<String> reports = new ArrayList<>();

    private GifDecoder decode(InputStream in) throws Exception {
        // Each report is kept as the success flag and the frame count joined by a space, such as
        // true 15.
        GifDecoder decoder = new GifDecoder(in, (success, frames) -> reports.add(success + " " + frames));
        decoder.start();
        // join makes the decoder thread's list writes visible here; after 10 s the test goes on
        // anyway.
        decoder.join(10000);
        return decoder;
    }

    private static InputStream saturn() {
        return RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.saturn);
    }

    @Test
    public void decodesEveryFrameOfTheInterlacedGif() throws Exception {
        GifDecoder decoder = decode(saturn());
        assertEquals(15, reports.size());
        assertEquals("true 15", reports.get(14));
        // Taken before the loop so that the sixteenth call can be checked to return this same
        // frame.
        GifFrame first = decoder.next();
        for (int k = 0; k < 15; k++) {
            GifFrame frame = k == 0 ? first : decoder.next();
            assertEquals(302, frame.image.getWidth());
            assertEquals(247, frame.image.getHeight());
            assertEquals(5 + k, frame.delay);
            // One disk a frame, gold then pink, on a transparent ground; the one before is disposed of
            assertEquals(k < 8 ? 0xFFFFCC00 : 0xFFFF66CC, frame.image.getPixel(26 + 17 * k, 123));
            // For k = 0 the previous position is frame 14's, which is blank because nothing has
            // been drawn there yet.
            assertEquals(0, frame.image.getPixel(26 + 17 * ((k + 14) % 15), 123));
        }
        assertSame(first, decoder.next());
        decoder.free();
        assertTrue(first.image.isRecycled());
    }

    @Test
    public void brokenStreamsReportFailure() throws Exception {
        byte[] gif = saturn().readAllBytes();
        // Half the bytes decode some frames and then fail, so that decode's last report is false;
        // the text fails at the header, giving false 0.
        decode(new ByteArrayInputStream(gif, 0, gif.length / 2));
        decode(new ByteArrayInputStream("not a GIF".getBytes()));
        assertTrue(reports.get(reports.size() - 2).startsWith("false"));
        assertEquals("false 0", reports.get(reports.size() - 1));
    }
}
