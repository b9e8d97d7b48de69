package com.dalmevik.android.vampirediaries.util;

import android.support.v4.app.FragmentManager;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;

import java.io.File;

public final class Utils {

    private Utils() {
    }

    /**
     * Deletes the file, or the folder with all it holds. Returns false when anything is left.
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    public static void showNoServiceAlert(FragmentManager fragmentManager) {
        AlertDialogFragment.newInstance(R.string.msgNoService).show(fragmentManager, "Alert");
    }
}
