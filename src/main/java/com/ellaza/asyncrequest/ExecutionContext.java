/*
 * Gives request code Android contexts and a cancellation check. A static application context is
 * shared by all instances. It is set once, either through setAppContext or from the first non-null
 * component context passed to a constructor. Each instance may also hold its own component
 * context. Subclasses define cancellation; DEFAULT never reports cancelled and ignores cancel.
 */
package com.ellaza.asyncrequest;

import android.content.Context;

import com.ellaza.asyncrequest.exceptions.RequestCanceledException;

public abstract class ExecutionContext {

    private static Context APP_CONTEXT = null;
    public static final ExecutionContext DEFAULT = new ExecutionContext() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void cancel() {
            // Do nothing
        }
    };

    private Context mComponentContext;

    /**
     * Throws if the shared context is already set, including when a constructor set it earlier.
     * Call this before creating any ExecutionContext with a non-null context.
     */
    public static void setAppContext(Context context) {
        if (APP_CONTEXT != null) {
            throw new IllegalStateException();
        }
        APP_CONTEXT = context.getApplicationContext();
    }

    public ExecutionContext() {
        this(null);
    }

    public ExecutionContext(Context componentContext) {
        mComponentContext = componentContext;
        if (APP_CONTEXT == null && componentContext != null) {
            APP_CONTEXT = mComponentContext.getApplicationContext();
        }
    }

    public abstract boolean isCancelled();

    public abstract void cancel();

    public Context getAppContext() {
        return APP_CONTEXT;
    }

    public Context getComponentContext() {
        return mComponentContext;
    }

    /**
     * Prefers the component context and falls back to the shared application context; returns null
     * if neither is set.
     */
    public Context getSystemContext() {
        Context result = getComponentContext();
        if (result == null) {
            result = getAppContext();
        }
        return result;
    }

    public final void checkIfCancelled() throws RequestCanceledException {
        if (isCancelled()) throw new RequestCanceledException();
    }

}
