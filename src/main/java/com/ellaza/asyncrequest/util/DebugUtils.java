/*
 * Gates Android logging behind a global debug switch and keeps an in-memory copy of plain debug
 * messages that send shares through a chooser. init should run first: it reads the "debug"
 * property or, failing that, the app's debuggable flag. Each logging method writes to Log only
 * when both the global switch and the caller's own Debuggable flag are on. The assert helpers
 * throw AssertException whatever the switch is.
 */
package com.ellaza.asyncrequest.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Date;
import java.util.Properties;

public final class DebugUtils {
    /**
     * Stays false until init sets it, so nothing is logged before then.
     */
    public static boolean DEBUG;
    public static final String KEY_DEBUG = "debug";
    public static boolean COLLECT_LOGS;
    /**
     * Shared by send and the message form of debug; both are synchronized on the class, so reads
     * and writes don't interleave.
     */
    private static StringBuilder DEBUG_LOG_COLLECTOR = new StringBuilder();

    /**
     * Initializes debug utils
     *
     * @param applicationContext Application context
     * @param properties         Configuration properties
     */
    public static void init(Context applicationContext, Properties properties) {
        // The property wins over the manifest flag; parseBoolean gives true only for "true" in any
        // letter case, so a value like "yes" turns debugging off.
        if (properties.containsKey(KEY_DEBUG)) {
            DEBUG = Boolean.parseBoolean(properties.getProperty(KEY_DEBUG));
        } else {
            PackageManager pm = applicationContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(applicationContext.getPackageName(), 0);
                DEBUG = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (PackageManager.NameNotFoundException nnfe) {
                nnfe.printStackTrace();
                // If the own package can't be found, the code falls back to non-debug mode.
                DEBUG = false;
            }
        }
        // COLLECT_LOGS follows DEBUG as set at init time.
        COLLECT_LOGS = DEBUG;
    }

    public interface Debuggable {

        public String getDebugTag();

        public boolean isDebugEnabled();
    }

    /**
     * Interface that defines watchDog-stopwatch behavior
     */
    public interface WatchDog {

        /**
         * Stops and prints watchDog statistics in the debug mode
         */
        public void finish();
    }

    /**
     * The start message is logged at once, and the start time is taken when the watchdog is built;
     * a watchdog made at 1000 ms and finished at 1250 ms logs "op finished after 250 ms.", and
     * each later finish call measures from the same start.
     */
    public static WatchDog createWatchDog(final Debuggable debuggable, final String operation) {
        DebugUtils.debug(debuggable, String.format("%s started.", operation));
        return new WatchDog() {

            private long mStartTime = System.currentTimeMillis();

            @Override
            public void finish() {
                long duration = System.currentTimeMillis() - mStartTime;
                DebugUtils.debug(debuggable, String.format("%s finished after %s ms.", operation, Long.toString(duration)));
            }
        };
    }

    public static synchronized void send(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // NEW_TASK lets the chooser start from a context that isn't an activity, such as the
        // application context.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, DEBUG_LOG_COLLECTOR.toString());
        context.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Only this overload feeds the buffer. Once it holds more than 1,048,576 chars, msg.length() +
     * 1024 chars are cut from the front, so a 100-char message drops the first 1,124 chars.
     */
    public static synchronized void debug(Debuggable debuggable, String msg) {
        if (DEBUG && debuggable.isDebugEnabled()) {
            String tag = debuggable.getDebugTag();
            Log.d(tag, msg);
            // Trim the oldest part of the log once it grows past 1 MB
            if (DEBUG_LOG_COLLECTOR.length() > 1024 * 1024)
                DEBUG_LOG_COLLECTOR.delete(0, msg.length() + 1024);
            // Each entry is the date, " - ", the tag in brackets, ": ", the message and three
            // newlines, so the shared text has blank lines between entries.
            DEBUG_LOG_COLLECTOR.append(new Date().toString());
            DEBUG_LOG_COLLECTOR.append(" - ");
            DEBUG_LOG_COLLECTOR.append('[');
            DEBUG_LOG_COLLECTOR.append(tag);
            DEBUG_LOG_COLLECTOR.append("]: ");
            DEBUG_LOG_COLLECTOR.append(msg);
            DEBUG_LOG_COLLECTOR.append('\n');
            DEBUG_LOG_COLLECTOR.append('\n');
            DEBUG_LOG_COLLECTOR.append('\n');
        }
    }

    public static synchronized void debug(Debuggable debuggable, Throwable throwable) {
        if (DEBUG && debuggable.isDebugEnabled()) Log.d(debuggable.getDebugTag(), "", throwable);
    }

    public static synchronized void debug(Debuggable debuggable, Throwable throwable,
            String msg) {
        if (DEBUG && debuggable.isDebugEnabled()) Log.d(debuggable.getDebugTag(), msg, throwable);
    }

    public static synchronized void info(Debuggable debuggable, String msg) {
        if (DEBUG && debuggable.isDebugEnabled()) Log.i(debuggable.getDebugTag(), msg);
    }

    public static synchronized void error(Debuggable debuggable, String msg) {
        if (DEBUG && debuggable.isDebugEnabled()) Log.e(debuggable.getDebugTag(), msg);
    }

    public static synchronized void error(Debuggable debuggable, Throwable throwable) {
        if (DEBUG && debuggable.isDebugEnabled()) Log.e(debuggable.getDebugTag(), "", throwable);
    }

    public static synchronized void error(Debuggable debuggable, String msg,
            Throwable throwable) {
        if (DEBUG && debuggable.isDebugEnabled()) Log.e(debuggable.getDebugTag(), msg, throwable);
    }

    public static void assertNull(Object obj) {
        if (obj != null)
            throw new AssertException();
    }

    public static void assertNotNull(Object obj) {
        if (obj == null)
            throw new AssertException();
    }

    public static void assertTrue(boolean bool) {
        if (!bool)
            throw new AssertException();
    }

    public static void assertFalse(boolean bool) {
        if (bool)
            throw new AssertException();
    }

    public static void assertEquals(Object lObj, Object rObj) {
        // Passes when both refer to the same object, including both null; otherwise
        // lObj.equals(rObj) decides, so a null lObj with a non-null rObj throws.
        if (lObj != rObj && (lObj == null || !lObj.equals(rObj)))
            throw new AssertException();
    }

    public static void assertNotEquals(Object lObj, Object rObj) {
        if (lObj == rObj || (lObj != null && lObj.equals(rObj)))
            throw new AssertException();
    }

    /**
     * Thrown with no message, so only the stack trace shows which assertion failed.
     */
    public static final class AssertException extends RuntimeException {

        /**
         * Generated serialVersionUID
         */
        private static final long serialVersionUID = 1L;
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private DebugUtils() {

    }
}
