package com.talbetec.android.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public final class UIUtils {

    private UIUtils() {};

    public static void showToast(Context c, String toast) {
        Toast.makeText(c, toast, Toast.LENGTH_SHORT).show();
    }
    
    public static void showToast(Context c, int toastResId) {
        Toast.makeText(c, toastResId, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The view only supplies the window token. With HIDE_NOT_ALWAYS, a keyboard the user opened
     * explicitly may stay open.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputManager = (InputMethodManager) 
                context.getSystemService(Context.INPUT_METHOD_SERVICE); 

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);                
    }
    
    /**
     * Convert a value in density-independent pixels to an actual pixel value
     * 
     * @param R Resources class for the value
     * @param dips Density pixel value to convert
     * @return Pixel value corresponding to the density pixel value specified, on the current device.
     */
    public static float toPixels(Resources R, float dips) {
        // px = dips * density. For example, 16 dips at density 2.0 gives 32.0. The result is a
        // float and is not rounded.
        DisplayMetrics metrics = R.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, metrics);
    }

    /**
     * An overloaded variant of {@link #toPixels(Resources, float)} 
     */
    public static float toPixels(Context c, float dips) {
        // Same conversion, using the context's resources.
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, metrics);
    }
}
