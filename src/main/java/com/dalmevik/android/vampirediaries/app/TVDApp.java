/*
 * Keeps one process-wide application object that loads a SnappyContext on a background task,
 * fetches video preview and rehash results, and broadcasts whether loading worked. onCreate sets
 * the locale and image caches and publishes the instance. prepareAsync then runs prepare, and its
 * listener sets mIsPrepared and sends ACTION_PREPARED or ACTION_NO_CONNECTION. saveState and
 * loadState carry the prepared state across a Bundle. Most other methods forward to the
 * SnappyContext or SnappySystem, so they need mSnappyContext to have been set by prepare or
 * loadState first.
 */
package com.dalmevik.android.vampirediaries.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.model.RehashVideoResult;
import com.dalmevik.android.vampirediaries.model.VideoPreviewResult;
import com.dalmevik.android.vampirediaries.request.RehashVideoRequest;
import com.dalmevik.android.vampirediaries.request.VideoPreviewRequest;
import com.dalmevik.android.vampirediaries.util.Utils;
import com.talbetec.android.core.SaveUsernameCallback;
import com.talbetec.android.core.SnappyConsts;
import com.talbetec.android.core.SnappyContext;
import com.talbetec.android.core.SnappySystem;
import com.talbetec.android.core.image.cache.CommonCache;
import com.talbetec.android.core.image.cache.DiskCacheManager;
import com.talbetec.android.core.image.cache.InMemoryCacheManager;
import com.talbetec.android.core.model.GalleryEpisode;
import com.talbetec.android.core.model.GallerySnap;
import com.talbetec.android.core.model.OperationResult;
import com.talbetec.android.core.model.SnapSize;
import com.talbetec.android.core.model.SnappyCaption;
import com.talbetec.android.core.model.SnappyEvent;
import com.talbetec.android.core.util.UIUtils;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.handlers.SimpleJSONObjectParser;
import com.ellaza.asyncrequest.requests.rest.RestApiRequest;
import com.ellaza.asyncrequest.requests.task.TaskRequest;
import com.ellaza.asyncrequest.util.DebugUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class TVDApp extends Application {

    /**
     * Broadcast actions sent by the prepareAsync listener, one for success and one when prepare
     * returned false.
     */
    public static final String ACTION_PREPARED = "com.dalmevik.android.vampirediaries.app.action.PREPARED";
    public static final String ACTION_NO_CONNECTION = "com.dalmevik.android.vampirediaries.app.action.NO_CONNECTION";

    private static final String CONFIG_FILE_PATH = SnappyConsts.CONFIG_FILE_PATH_PRD;
    /**
     * Compared in prepare with the flag stored in "EnvPrefs"; a change from the stored value wipes
     * the app data directory on the next prepare.
     */
    private static final boolean PRODUCTION = true;

    private static final String KEY_PREPARED = "PREPARED";
    private static final String KEY_VIDEO_PREVIEW = "VIDEO_PREVIEW";
    private static final String KEY_REHASH_VIDEO_RESULT = "REHASH_VIDEO_RESULT";

    private static final SnappySystem sSnappySystem = SnappySystem.getInstance();
    /**
     * Lock guarding mIsPreparing, which is read on the caller's thread and cleared on the
     * background task's thread.
     */
    private static final Object sSyncObj = new Object();
    /**
     * Assigned at the end of onCreate, so getInstance returns null until then.
     */
    private static TVDApp sInstance;

    private SnappyContext mSnappyContext;
    private VideoPreviewResult mVideoPreviewResult;
    private RehashVideoResult mRehashVideoResult;
    private SnapSize mSnapSize;
    private boolean mIsPrepared, mIsPreparing;

    public static TVDApp getInstance() {
        return sInstance;
    }

    /**
     * Only the flag is written when not prepared, so a later loadState from that bundle restores
     * nothing else.
     */
    public void saveState(Bundle bundle) {
        bundle.putBoolean(KEY_PREPARED, mIsPrepared);
        if (mIsPrepared) {
            mSnappyContext.saveState(bundle);
            bundle.putParcelable(KEY_VIDEO_PREVIEW, mVideoPreviewResult);
            bundle.putParcelable(KEY_REHASH_VIDEO_RESULT, mRehashVideoResult);
        }
    }

    public void loadState(Bundle bundle) {
        // An already prepared instance ignores the bundle so live state is not replaced. A missing
        // key reads as false and leaves the fields untouched.
        if (!mIsPrepared) {
            mIsPrepared = bundle.getBoolean(KEY_PREPARED);
            if (mIsPrepared) {
                mSnappyContext = SnappySystem.getInstance().restore(this, bundle);
                mVideoPreviewResult = bundle.getParcelable(KEY_VIDEO_PREVIEW);
                mRehashVideoResult = bundle.getParcelable(KEY_REHASH_VIDEO_RESULT);
            }
        }
    }

    public void onRestart() {
        // The context exists only after prepare or loadState, so each lifecycle forwarder skips
        // the call until then.
        if (mSnappyContext != null) {
            mSnappyContext.onRestart();
        }
    }

    public void onResume() {
        if (mSnappyContext != null) {
            mSnappyContext.onResume();
        }
    }

    public void onPause() {
        if (mSnappyContext != null) {
            mSnappyContext.onPause();
        }
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    /**
     * Runs on the background task from prepareAsync and blocks on network calls. It returns false
     * only when the context cannot be created. Fetch failures are caught and printed, so it can
     * return true with either result still null.
     */
    private boolean prepare() {

        // Wipe local data when switching between environments
        SharedPreferences prefs = getSharedPreferences("EnvPrefs", Context.MODE_PRIVATE);
        // On first run the flag is only recorded. Later, a stored value different from PRODUCTION
        // deletes the whole data directory before the new value is committed.
        if (prefs.contains("ProductionEnv")) {
            boolean prevEnv = prefs.getBoolean("ProductionEnv", false);
            if (prevEnv != PRODUCTION) {
                Utils.deleteDir(new File(getApplicationInfo().dataDir));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ProductionEnv", PRODUCTION);
                editor.commit();
            }
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ProductionEnv", PRODUCTION);
            editor.commit();
        }

        mSnappyContext =
            SnappySystem.getInstance().prepareSnappyContext(this, CONFIG_FILE_PATH);
        if (mSnappyContext == null) {
            return false;
        }

        SimpleJSONObjectParser restParser = new SimpleJSONObjectParser();
        Properties props = mSnappyContext.getConfig();

        // Below Honeycomb the "_OLD" URL is fetched first, then the regular URL, and its images
        // are merged into the first result. For example, SDK 10 fetches video_preview_url_old then
        // video_preview_url, while SDK 11 fetches only video_preview_url.
        boolean olderAndroidVer = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);

        try {
            String url =
                props.getProperty(olderAndroidVer ? TVDConfigKeys.VIDEO_PREVIEW_URL_OLD
                    : TVDConfigKeys.VIDEO_PREVIEW_URL);
            RestApiRequest videoPreviewRequest =
                new VideoPreviewRequest.RequestBuilder(mSnappyContext, url).getRequest();
            String videoPreviewResponseStr =
                videoPreviewRequest.execute(ExecutionContext.DEFAULT).getString();
            mVideoPreviewResult =
                new VideoPreviewResult(restParser.handle(ExecutionContext.DEFAULT, videoPreviewResponseStr));

            if (olderAndroidVer) {
                url = props.getProperty(TVDConfigKeys.VIDEO_PREVIEW_URL);
                videoPreviewRequest =
                    new VideoPreviewRequest.RequestBuilder(mSnappyContext, url).getRequest();
                videoPreviewResponseStr =
                    videoPreviewRequest.execute(ExecutionContext.DEFAULT).getString();
                VideoPreviewResult customVideoPreviewResult =
                    new VideoPreviewResult(restParser.handle(ExecutionContext.DEFAULT, videoPreviewResponseStr));
                // If the second fetch throws, the catch below leaves mVideoPreviewResult holding
                // the first result without the merged images.
                mVideoPreviewResult.retrieveImages(customVideoPreviewResult);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A separate try block, so a failed preview fetch does not stop the rehash fetch.
        try {
            String url =
                props.getProperty(olderAndroidVer ? TVDConfigKeys.REHASH_URL_OLD
                    : TVDConfigKeys.REHASH_URL);
            RestApiRequest rehashVideoRequest =
                new RehashVideoRequest.RequestBuilder(mSnappyContext, url).getRequest();
            String rehashVideoResponseStr =
                rehashVideoRequest.execute(ExecutionContext.DEFAULT).getString();
            mRehashVideoResult =
                new RehashVideoResult(restParser.handle(ExecutionContext.DEFAULT, rehashVideoResponseStr));

            if (olderAndroidVer) {
                url = props.getProperty(TVDConfigKeys.REHASH_URL);
                rehashVideoRequest =
                    new RehashVideoRequest.RequestBuilder(mSnappyContext, url).getRequest();
                rehashVideoResponseStr =
                    rehashVideoRequest.execute(ExecutionContext.DEFAULT).getString();
                RehashVideoResult customRehashVideoResult =
                    new RehashVideoResult(restParser.handle(ExecutionContext.DEFAULT, rehashVideoResponseStr));
                mRehashVideoResult.retrieveImages(customRehashVideoResult);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public void prepareAsync() {

        // Must not be called after a successful prepare.
        DebugUtils.assertFalse(mIsPrepared);

        synchronized (sSyncObj) {

            // The lock plus this flag ensure overlapping calls start only one task. A call made
            // while a task runs returns without doing anything.
            if (!mIsPreparing) {

                mIsPreparing = true;

                TaskRequest<Boolean> prepareTask = new TaskRequest<Boolean>() {

                    @Override
                    public Boolean executeTask( ExecutionContext context, Bundle bundle )
                                                                                         throws ResponseException,
                                                                                         RequestCanceledException {

                        boolean result = prepare();

                        // The flag is cleared before the listener sees the result, so after a
                        // false result a new prepareAsync call can retry.
                        synchronized (sSyncObj) {
                            mIsPreparing = false;
                        }

                        return result;
                    }
                };

                prepareTask.executeAsync(new ResponseListener<Boolean>() {

                    @Override
                    public void onResponseReceive( ExecutionContext context,
                                                   Response<Boolean> response ) {
                        // A false result leaves mIsPrepared false and mSnappyContext as prepare
                        // left it, possibly null.
                        mIsPrepared = response.getResult().booleanValue();

                        if (mIsPrepared) {
                            context.getAppContext().sendBroadcast(new Intent(ACTION_PREPARED));
                        } else {
                            context.getAppContext().sendBroadcast(new Intent(ACTION_NO_CONNECTION));
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns null when the context has no user yet. Like the forwarders below, it requires
     * mSnappyContext to be non-null.
     */
    public String getUserName() {

        return mSnappyContext.getSnappyUser() == null ? null : mSnappyContext.getSnappyUser().getUsername();
    }

    public void saveUser( String username, SaveUsernameCallback callback ) {

        mSnappyContext.saveUser(username, callback);
    }

    public void createCaption( SnappyEvent event, long captionTime, String topText, String bottomText,
                               String textProfile, ResponseListener<SnappyCaption> callback ) {

        sSnappySystem.createCaption(mSnappyContext, event, captionTime, topText, bottomText, textProfile,
            callback);
    }

    public void deleteCaption( long snapId, ResponseListener<OperationResult> callback ) {

        sSnappySystem.deleteCaption(mSnappyContext, snapId, callback);
    }

    public void getMyGalleryEpisodes( ResponseListener<List<GallerySnap>> callback ) {

        sSnappySystem.getMyGalleryEpisodes(mSnappyContext, callback);
    }

    public void getCWGalleryEpisodes( ResponseListener<List<GalleryEpisode>> callback ) {

        sSnappySystem.getCWGalleryEpisodes(mSnappyContext, callback);
    }

    public void getCWGalleryEpisodeSnaps( long eventId, ResponseListener<List<GallerySnap>> callback ) {

        sSnappySystem.getCWGalleryEpisodeSnaps(mSnappyContext, eventId, callback);
    }

    public void postShareActivity( long snapId, ResponseListener<OperationResult> callback ) {

        sSnappySystem.postShareActivity(mSnappyContext, snapId, callback);
    }

    public RehashVideoResult getRehashVideoResult() {

        return mRehashVideoResult;
    }

    public VideoPreviewResult getVideoPreviewResult() {

        return mVideoPreviewResult;
    }

    public boolean isOnAir() {

        return mSnappyContext.isOnAir();
    }

    public SnappyContext getSnappyContext() {

        return mSnappyContext;
    }

    /**
     * Computed once and cached for later calls. The width is the display width minus 20dp
     * converted by UIUtils.toPixels. The height scales the default_frame bitmap's aspect ratio to
     * that width, then adds the same 20dp. For example, with 20dp = 40px, a 720px display and a
     * 400x300 frame: width = 680 and height = 680*300/400 + 40 = 550.
     */
    public SnapSize getSnapSize() {

        if (mSnapSize == null) {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            BitmapDrawable bDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.default_frame);
            Bitmap bitmap = bDrawable.getBitmap();
            float _20dp = UIUtils.toPixels(this, 20.0F);
            float width = display.getWidth() - _20dp;
            float height = width * bitmap.getHeight() / bitmap.getWidth() + _20dp;
            // The casts truncate any fractional pixels.
            mSnapSize = new SnapSize((int)width, (int)height);
        }

        return mSnapSize;
    }

    @Override
    public void onCreate() {

        // Set before anything else so request code run later can reach the application context.
        ExecutionContext.setAppContext(this);

        Configuration config = getBaseContext().getResources().getConfiguration();
        // Forces US English both as the JVM default and in the resource configuration, whatever
        // the device locale.
        Locale.setDefault(Locale.US);
        config.locale = Locale.US;
        getBaseContext().getResources().updateConfiguration(config,
            getBaseContext().getResources().getDisplayMetrics());

        super.onCreate();

        // 15 MB disk cache
        CommonCache.setup(new InMemoryCacheManager(SnappyConsts.MEM_CACHE_SIZE),
            new DiskCacheManager(this, SnappyConsts.DISK_CACHE_SIZE));

        // Published last, after the caches exist.
        sInstance = this;
    }
}
