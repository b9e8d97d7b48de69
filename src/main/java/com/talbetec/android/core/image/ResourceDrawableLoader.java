/*
 * Fetches drawables from app resources by id, either synchronously in the calling thread or
 * through an asynchronous task request that reports back through a callback. A single eagerly
 * created instance is shared, and it keeps no state of its own.
 */
package com.talbetec.android.core.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.requests.task.TaskRequest;

public class ResourceDrawableLoader {

    public static interface Callback {

        public void onDrawableLoaded(int drawableId, Drawable drawable);

    }

    private static final ResourceDrawableLoader INSTANCE = new ResourceDrawableLoader();

    public static ResourceDrawableLoader getInstance() {
        return INSTANCE;
    }

    public Drawable load(Resources res, int drawableId) {
        return res.getDrawable(drawableId);
    }

    /**
     * Same lookup as the Resources overload, using the context's resources.
     */
    public Drawable load(Context context, int drawableId) {
        return context.getResources().getDrawable(drawableId);
    }

    public void loadAsync(final Resources res, final int drawableId, final Callback callback) {
        (new TaskRequest<Drawable>() {

            @Override
            public Drawable executeTask(ExecutionContext context, Bundle bundle) throws ResponseException, RequestCanceledException {
                return res.getDrawable(drawableId);
            }

        }).executeAsync(new ResponseListener<Drawable>() {
            @Override
            public void onResponseReceive(ExecutionContext context, Response<Drawable> response) {
                // The callback fires only for a successful response with a non-null drawable;
                // errors and null results are dropped without any call, so a caller waiting on it
                // is never told of a failure.
                if (!response.withError()) {
                    Drawable drawable = response.getResult();
                    if (drawable != null) {
                        callback.onDrawableLoaded(drawableId, drawable);
                    }
                }
            }
        });
    }

}
