/*
 * Checks the stream requests reading a local file or a server path. BitmapRequest is then tested
 * decoding the app's 320x180 frame from a URL, a drawable resource, a file and an
 * AssetFileDescriptor. Each source is decoded at full size and scaled down by a preferred width,
 * and one file case uses a preferred height. Native graphics mode is set so that decoding yields
 * real bitmap sizes.
 */
package com.ellaza.asyncrequest.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.R;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.LocalServer;
import com.ellaza.asyncrequest.exceptions.NoSystemContextException;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.requests.bitmap.BitmapRequest;
import com.ellaza.asyncrequest.requests.stream.FileInputStreamRequest;
import com.ellaza.asyncrequest.requests.stream.HttpStreamRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamAndBitmapRequestTest {

    @Rule
    public LocalServer server = new LocalServer();

    /** A context with only the app's context, as requests started outside a screen get. */
    private static final ExecutionContext APP = new ExecutionContext(RuntimeEnvironment.getApplication()) {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void cancel() {
        }
    };

    private static File frameFile() throws Exception {
        // REPLACE_EXISTING is needed because createTempFile has already made an empty file;
        // without it Files.copy would fail on that file.
        File file = File.createTempFile("frame", ".png");
        Files.copy(Paths.get("src/main/res/drawable-nodpi/default_frame.png"), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    @Test
    public void streamRequestsReadAFileOrAServerResource() throws Exception {
        File file = File.createTempFile("text", ".txt");
        Files.write(file.toPath(), "Mystic Falls".getBytes(StandardCharsets.UTF_8));
        // try-with-resources closes the file stream once it has been read.
        try (InputStream in = new FileInputStreamRequest(file.getPath()).execute(ExecutionContext.DEFAULT)) {
            assertEquals("Mystic Falls", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try {
            // A missing file in the same directory must fail with a ResponseException.
            new FileInputStreamRequest(new File(file.getParent(), "missing.txt")).execute(ExecutionContext.DEFAULT);
            fail();
        } catch (ResponseException expected) {
        }
        try (InputStream in = new HttpStreamRequest(Uri.parse(server.url("/hello?x=1"))).execute(ExecutionContext.DEFAULT)) {
            // The stream request sends a GET with its query and no X-Test header, so the echo
            // shows "null".
            assertEquals("GET /hello?x=1\nX-Test: null\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static AssetFileDescriptor descriptor(File file) throws Exception {
        // The descriptor covers the whole file from offset 0 up to the file's length.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** The 320x180 frame at full size, and scaled down to fit a preferred width of 100. */
    private static void assertDecodes(BitmapRequest full, BitmapRequest small, ExecutionContext context)
            throws ResponseException, RequestCanceledException {
        // Without a preferred size the frame keeps its full 320x180.
        assertSize(320, 180, full.execute(context));
        small.setPreferedWidth(100);
        // a ratio of 4 (ceil of 3.2); the decoder keeps the highest power of two in it
        Bitmap scaled = small.execute(context);
        // So the small bitmap is 80x45.
        assertEquals(320 / 4, scaled.getWidth());
        assertEquals(180 / 4, scaled.getHeight());
    }

    @Test
    public void bitmapsDecodeFromEachSourceAtFullOrPreferredSize() throws Exception {
        Uri uri = Uri.parse(server.url("/image.png"));
        assertDecodes(new BitmapRequest(uri), new BitmapRequest(uri), ExecutionContext.DEFAULT);
        assertDecodes(new BitmapRequest(R.drawable.default_frame), new BitmapRequest(R.drawable.default_frame), APP);
        File file = frameFile();
        assertDecodes(new BitmapRequest(file), new BitmapRequest(file), ExecutionContext.DEFAULT);
        assertDecodes(new BitmapRequest(descriptor(file)), new BitmapRequest(descriptor(file)), ExecutionContext.DEFAULT);

        BitmapRequest tall = new BitmapRequest(file);
        // A preferred height of 90 against 180 gives a ratio of 2, so the expected size is 160x90.
        tall.setPreferedHeight(90);
        assertSize(160, 90, tall.execute(ExecutionContext.DEFAULT));
    }
}
