/*
 * Static logging front end over android.util.Log. Each call checks a switch and then prefixes the
 * message with the caller's simple class name, its line number and the current thread id. The
 * Default variants use the shared tag, and the others take a tag. logException and logErrorObjects
 * format a stack trace or a list of objects before logging them at error level.
 */
package tv.renlera.fxconverter.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

    /**
     * Per-level switches; most methods also require enabled, but logErrorDefault, logException and
     * logErrorObjects check errorEnabled only.
     */
    public static boolean verboseEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean warnEnabled = true;
    public static boolean errorEnabled = true;

    /**
     * Tag used by every Default method and by logErrorObjects.
     */
    protected static String tag = "test";

    protected static boolean enabled = true;

    static public void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    static public void logError(String tag, String message) {
        if (enabled && errorEnabled)
            Log.e(tag, callerTag(4) + withThreadId(message));
    }

    static public void logWarning(String tag, String message) {
        if (enabled && warnEnabled)
            Log.w(tag, callerTag(4) + withThreadId(message));
    }

    static public void logInfoDefault(String message) {
        if (enabled && infoEnabled) {
            message = callerTag(4) + withThreadId(message);
            Log.i(tag, message);
        }
    }

    static public void logVerboseDefault(String message) {
        if (enabled && verboseEnabled) {
            message = callerTag(4) + withThreadId(message);
            Log.v(tag, message);
        }
    }

    static public void logWarningDefault(String message) {
        if (enabled && warnEnabled) {
            message = callerTag(4) + withThreadId(message);
            Log.w(tag, message);
        }
    }

    static public void logDebug(String tag, String message) {
        if (enabled && debugEnabled)
            Log.d(tag, callerTag(4) + withThreadId(message));
    }

    static public void logDebugDefault(String message) {
        if (enabled && debugEnabled) {
            message = callerTag(4) + withThreadId(message);
            Log.d(tag, message);
        }
    }

    static public void logErrorDefault(String message) {
        if (errorEnabled) {
            message = callerTag(4) + withThreadId(message);
            Log.e(tag, message);
        }
    }

    static public void logException(Throwable e) {
        if (errorEnabled) {
            String message = stackTraceToString(e);
            logErrorDefault(message);
        }
    }

    public static String format(Object... objects) {
        StringBuilder sb = new StringBuilder();
        // Uses the same thread-id prefix as withThreadId, then appends each object's toString()
        // with no separator; a null object adds "null".
        sb.append(" [").append(Thread.currentThread().getId()).append("] ");
        for (Object o : objects)
            sb.append(o);
        return sb.toString();
    }

    static public void logErrorObjects(Object... objects) {
        if (errorEnabled) {
            String message = callerTag(4) + format(objects);
            Log.e(tag, message);
        }
    }

    public static String stackTraceToString(Throwable e) {
        StringWriter errors = new StringWriter();
        // printStackTrace writes the exception, its frames and any causes into the buffer, which
        // is returned as one string.
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    public static String withThreadId(String message) {
        // For example, on thread 12 the message "ok" becomes " [12] ok".
        return " [" + Thread.currentThread().getId() + "] " + message;
    }

    public static String callerTag(int level) {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // The JVM's stack has one frame less than Android's (no VMStack frame): a thread's run() is the last one.
        level = Math.min(level, stackTraces.length - 1);
        StringBuffer sb = new StringBuffer();
        String[] names = stackTraces[level].getClassName().split("\\.");
        sb.append("[" + names[names.length - 1]);
        sb.append(":" + stackTraces[level].getLineNumber() + "] ");
        return sb.toString();
    }
}
