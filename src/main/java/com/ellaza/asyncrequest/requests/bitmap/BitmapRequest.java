/*
 * Loads a Bitmap from one of four sources and can downsample it: a URI fetched over HTTP, a
 * drawable resource id, a file, or an asset file descriptor. Each constructor stores one source in
 * the request arguments Bundle. execute picks the first source key present, testing URI, resource
 * id, file and descriptor in that order. When a preferred width or height above zero is set, every
 * branch runs two decodes: a bounds-only pass reads the image size, then a full decode uses an
 * inSampleSize computed from the ratio of actual to preferred size. An OutOfMemoryError while
 * loading is absorbed and null is returned.
 */
package com.ellaza.asyncrequest.requests.bitmap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Request;
import com.ellaza.asyncrequest.exceptions.NoSystemContextException;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.requests.http.HttpApacheClientRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequestFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapRequest extends Request<Bitmap> {

    /**
     * Bundle keys for the four sources; each request has one set, by whichever constructor built
     * it.
     */
    private static final String KEY_URI = "URI";
    private static final String KEY_RES_ID = "RES_ID";
    private static final String KEY_FILE = "FILE";
    private static final String KEY_FILE_DESC = "DESC";

    /**
     * Keys for the preferred size; an absent value reads as 0, which execute treats as no limit on
     * that side.
     */
    private static final String KEY_PREFERED_WIDTH = "PREFERED_WIDTH";
    private static final String KEY_PREFERED_HEIGHT = "PREFERED_HEIGHT";

    /**
     * Every URI load builds its HTTP request through this factory, so images are fetched with the
     * Apache-client implementation.
     */
    private static final HttpRequestFactory REQUEST_FACTORY = HttpApacheClientRequest.REQUEST_FACTORY;

    /**
     * @param uri uri of bitmap image resource
     */
    public BitmapRequest(Uri uri) {
        // A null source is rejected here, so execute never finds a source key whose value is null.
        if (uri == null)
            throw new IllegalArgumentException();

        getRequestArguments().putParcelable(KEY_URI, uri);
    }

    /**
     * @param resId resource id of a drawable resource
     */
    public BitmapRequest(int resId) {
        // Zero is rejected as a resource id; any other value is stored as given.
        if (resId == 0)
            throw new IllegalArgumentException();

        getRequestArguments().putInt(KEY_RES_ID, resId);
    }

    /**
     * @param file source file
     */
    public BitmapRequest(File file) {
        if (file == null)
            throw new IllegalArgumentException();

        // Stored as a Serializable; execute decodes the file from its absolute path.
        getRequestArguments().putSerializable(KEY_FILE, file);
    }

    public BitmapRequest(AssetFileDescriptor fileDescriptor) {
        if (fileDescriptor == null)
            throw new IllegalArgumentException();

        getRequestArguments().putParcelable(KEY_FILE_DESC, fileDescriptor);
    }

    /**
     * @param width prefered width used to downsample decoded images
     */
    public void setPreferedWidth(float width) {
        // Only values above zero take effect, because execute tests each preference against zero;
        // a width alone still limits the result when no height is set.
        getRequestArguments().putFloat(KEY_PREFERED_WIDTH, width);
    }

    /**
     * @param height prefered height used to downsample decoded images
     */
    public void setPreferedHeight(float height) {
        // As with the width, a value of zero or less leaves the height unconstrained.
        getRequestArguments().putFloat(KEY_PREFERED_HEIGHT, height);
    }

    @Override
    public Bitmap execute(ExecutionContext context) throws ResponseException, RequestCanceledException {
        Bitmap result;
        try {

            Bundle arguments = getRequestArguments();
            // Missing preferences read as 0.0f, which turns downsampling off in every branch.
            float preferedWidth = arguments.getFloat(KEY_PREFERED_WIDTH, 0.0f);
            float preferedHeight = arguments.getFloat(KEY_PREFERED_HEIGHT, 0.0f);

            // Source keys are tested in a fixed order, and the first key present decides the
            // branch.
            if (arguments.containsKey(KEY_URI)) {
                Uri uri = arguments.getParcelable(KEY_URI);
                // A new HTTP request is made from the factory and pointed at the stored URI; its
                // result stream comes from the response body.
                HttpRequest httpRequest = REQUEST_FACTORY.createHttpRequest();
                httpRequest.setUri(uri);

                InputStream inputStream = httpRequest.execute(context).getStream();

                // Downsampling fetches the image twice: once to learn its size with
                // inJustDecodeBounds, then again to decode with the computed sample size.
                if (preferedWidth > 0 || preferedHeight > 0) {
                    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight
                    // and returns no pixels. If the image cannot be read, both stay -1, so each
                    // ratio comes out at most 1 and no sample size is set.
                    BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
                    close(inputStream);

                    // The preference is a float, so the division is in floating point and ceil
                    // rounds a partial ratio up. For example, a 1000x600 image with preferred
                    // width 300 and no height gives widthRatio ceil(3.33) = 4 and heightRatio 1.
                    int heightRatio = preferedHeight > 0 ? (int) Math.ceil(bmpFactoryOptions.outHeight / preferedHeight) : 1;
                    int widthRatio = preferedWidth > 0 ? (int) Math.ceil(bmpFactoryOptions.outWidth / preferedWidth) : 1;

                    // The larger ratio becomes inSampleSize, so the side that most exceeds its
                    // preference sets the reduction; in the example inSampleSize is 4. When
                    // neither ratio exceeds 1, the default sample size is kept and the image
                    // decodes at full size.
                    if (heightRatio > 1 || widthRatio > 1) {
                        if (heightRatio > widthRatio) {
                            bmpFactoryOptions.inSampleSize = heightRatio;
                        } else {
                            bmpFactoryOptions.inSampleSize = widthRatio;
                        }
                    }

                    // The same Options object is reused for the full decode, so the bounds flag
                    // must be cleared or the second call would again return no bitmap.
                    bmpFactoryOptions.inJustDecodeBounds = false;
                    // the bounds pass consumed the stream, so the image is requested again
                    inputStream = httpRequest.execute(context).getStream();
                    result = BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
                } else {
                    result = BitmapFactory.decodeStream(inputStream);
                }
                // Closing the response stream releases its connection.
                close(inputStream);
            } else if (arguments.containsKey(KEY_RES_ID)) {
                // Resources come from the execution context's system context; without one the
                // request fails with NoSystemContextException.
                Context systemContext = context.getSystemContext();
                if (systemContext == null)
                    throw new NoSystemContextException();

                int resId = arguments.getInt(KEY_RES_ID);

                if (preferedWidth > 0 || preferedHeight > 0) {
                    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    // A resource can be decoded again without reopening anything, so both passes
                    // call decodeResource with the same options object.
                    BitmapFactory.decodeResource(systemContext.getResources(), resId, bmpFactoryOptions);
                    int heightRatio = preferedHeight > 0 ? (int) Math.ceil(bmpFactoryOptions.outHeight / preferedHeight) : 1;
                    int widthRatio = preferedWidth > 0 ? (int) Math.ceil(bmpFactoryOptions.outWidth / preferedWidth) : 1;

                    if (heightRatio > 1 || widthRatio > 1) {
                        if (heightRatio > widthRatio) {
                            bmpFactoryOptions.inSampleSize = heightRatio;
                        } else {
                            bmpFactoryOptions.inSampleSize = widthRatio;
                        }
                    }
                    bmpFactoryOptions.inJustDecodeBounds = false;
                    result = BitmapFactory.decodeResource(systemContext.getResources(), resId, bmpFactoryOptions);
                } else {
                    result = BitmapFactory.decodeResource(systemContext.getResources(), resId);
                }
            } else if (arguments.containsKey(KEY_FILE)) {
                File file = (File) arguments.getSerializable(KEY_FILE);
                if (preferedWidth > 0 || preferedHeight > 0) {
                    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    // A path can be read repeatedly, so the two passes need no stream handling
                    // between them.
                    BitmapFactory.decodeFile(file.getAbsolutePath(), bmpFactoryOptions);
                    int heightRatio = preferedHeight > 0 ? (int) Math.ceil(bmpFactoryOptions.outHeight / preferedHeight) : 1;
                    int widthRatio = preferedWidth > 0 ? (int) Math.ceil(bmpFactoryOptions.outWidth / preferedWidth) : 1;

                    if (heightRatio > 1 || widthRatio > 1) {
                        if (heightRatio > widthRatio) {
                            bmpFactoryOptions.inSampleSize = heightRatio;
                        } else {
                            bmpFactoryOptions.inSampleSize = widthRatio;
                        }
                    }
                    bmpFactoryOptions.inJustDecodeBounds = false;
                    result = BitmapFactory.decodeFile(file.getAbsolutePath(), bmpFactoryOptions);
                } else {
                    result = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            } else if (arguments.containsKey(KEY_FILE_DESC)) {
                AssetFileDescriptor fileDescriptor = arguments.getParcelable(KEY_FILE_DESC);
                InputStream inputStream;
                try {
                    // A descriptor that cannot be opened is reported as a ResponseException. The
                    // stream reads a duplicate of the descriptor: closing it after a bounds pass
                    // leaves the descriptor open for the fresh stream of the second pass.
                    inputStream = new AssetFileDescriptor(fileDescriptor.getParcelFileDescriptor().dup(),
                            fileDescriptor.getStartOffset(), fileDescriptor.getLength()).createInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new ResponseException(e);
                }

                if (preferedWidth > 0 || preferedHeight > 0) {

                    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    // The first stream is closed even if the bounds pass throws.
                    try {
                        BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
                    } finally {
                        close(inputStream);
                    }
                    int heightRatio = preferedHeight > 0 ? (int) Math.ceil(bmpFactoryOptions.outHeight / preferedHeight) : 1;
                    int widthRatio = preferedWidth > 0 ? (int) Math.ceil(bmpFactoryOptions.outWidth / preferedWidth) : 1;

                    if (heightRatio > 1 || widthRatio > 1) {
                        if (heightRatio > widthRatio) {
                            bmpFactoryOptions.inSampleSize = heightRatio;
                        } else {
                            bmpFactoryOptions.inSampleSize = widthRatio;
                        }
                    }

                    bmpFactoryOptions.inJustDecodeBounds = false;
                    // the bounds pass consumed the first stream, so open a fresh one
                    FileInputStream is;
                    try {
                        is = fileDescriptor.createInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new ResponseException(e);
                    }

                    // The second pass decodes from a stream opened on the original descriptor, not
                    // on a duplicate.
                    result = BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
                    close(is);

                } else {
                    // Without downsampling, a single pass reads the duplicate-backed stream, which
                    // is then closed.
                    result = BitmapFactory.decodeStream(inputStream);
                    close(inputStream);
                }
            } else
                throw new IllegalStateException();
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError in any branch is absorbed: a garbage collection is requested and
            // null is returned in place of a bitmap, so callers must handle a null result.
            System.gc();
            result = null;
        }

        return result;
    }

    /**
     * A failed close is only logged.
     */
    private static void close(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
