package com.gallatra.gentlewakeup.Tools;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The in-app debug log (Tools.debugLogger): keeps the latest lines, which go into error reports
 * and the feedback mail, and writes each to logcat.
 */
public class DebugLogger {
    private static final int MAX_LINES = 300;
    private final ArrayList<String> lines = new ArrayList<>();
    private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);

    public synchronized void addLog(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        lines.add(format.format(new Date()) + " " + tag + ": " + message);
        if (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
    }

    public void addException(Exception e) {
        addLog("Exception", Log.getStackTraceString(e));
    }

    public synchronized String getLog() {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }
}
