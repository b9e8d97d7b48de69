/*
 * Base type for work that runs synchronously through execute or is handed to a RequestExecutor.
 * Arguments live in a Bundle that is created on first use. A request is written to a Parcel as its
 * concrete class followed by that Bundle. Every executeAsync overload ends in the three-argument
 * form. Overloads without an executor use a shared AsyncTaskExecutor, and those without a
 * ResultHandler pass the raw result through unchanged.
 */
package com.ellaza.asyncrequest;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.executors.AsyncTaskExecutor;

public abstract class Request<T> implements Parcelable {

    public static final Parcelable.Creator<? extends Request<?>> CREATOR = new Parcelable.Creator<Request<?>>() {
        @Override
        public Request<?>[] newArray(int size) {
            return new Request[size];
        }

        @SuppressWarnings("unchecked")
        @Override
        public Request<?> createFromParcel(Parcel source) {
            // Reads the class that writeToParcel writes first. The subclass needs an accessible
            // no-argument constructor; otherwise newInstance fails and the error is rethrown
            // unchecked.
            Class<? extends Request<?>> requestClass = (Class<? extends Request<?>>) source.readSerializable();

            Request<?> result;
            try {
                result = requestClass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            // Null when the request was written without arguments, so hasRequestArguments stays
            // false after the round trip.
            result.mRequestArguments = source.readBundle();

            return result;
        }
    };

    private static final RequestExecutor DEFAULT_EXECUTOR = new AsyncTaskExecutor();

    private Bundle mRequestArguments;

    public boolean hasRequestArguments() {
        return mRequestArguments != null;
    }

    /**
     * Creates the Bundle on first access, so after this call hasRequestArguments is true even if
     * nothing is put in it.
     */
    public Bundle getRequestArguments() {
        if (mRequestArguments == null) {
            mRequestArguments = new Bundle();
        }
        return mRequestArguments;
    }

    public abstract T execute(ExecutionContext context) throws ResponseException, RequestCanceledException;

    public final <E> AsyncResult<E> executeAsync(ResultHandler<T, E> resultHandler, ResponseListener<E> listener) {
        return executeAsync(DEFAULT_EXECUTOR, resultHandler, listener);
    }

    public final AsyncResult<T> executeAsync(ResponseListener<T> listener) {
        return executeAsync(DEFAULT_EXECUTOR, listener);
    }

    /**
     * Synchronized on the request, so handing the same instance to executors from several threads
     * happens one call at a time.
     */
    public final synchronized <E> AsyncResult<E> executeAsync(RequestExecutor executor, ResultHandler<T, E> resultHandler, ResponseListener<E> listener) {
        return executor.execute(this, resultHandler, listener);
    }

    public final AsyncResult<T> executeAsync(RequestExecutor executor, ResponseListener<T> listener) {
        return executeAsync(executor, new ResultHandler<T, T>() {
            @Override
            public T handle(ExecutionContext context, T rawResult) {
                return rawResult;
            }
        }, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: class first, then arguments.
        dest.writeSerializable(getClass());
        dest.writeBundle(mRequestArguments);
    }

}
