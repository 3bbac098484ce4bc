/*
 * Filters log messages and writes them under the tag AndroidNative, with a switch for each level
 * held in static flags that SetLogLevel replaces. Log, LogWarning and LogError all go through
 * printLog, which drops a message whose level is switched off and otherwise hands it to
 * PrintNativeLog. When WTF logging is on, which is the default, every level is written with
 * Log.wtf; otherwise each level maps to its own android.util.Log method.
 */
package com.calmebex.iapnative.core.utility;

import android.util.Log;

public class AN_Logger {

    private static boolean m_info = true;
    private static boolean m_warning = true;
    private static boolean m_error = true;
    private static boolean m_enableWTFLogging = true;
    private static String TAG = "AndroidNative";
    /**
     * Sets the log level, all the types marked as false will be omitted
     */
    public static void SetLogLevel(boolean info, boolean warning, boolean error, boolean enableWTFLogging) {
        m_info = info;
        m_warning = warning;
        m_error = error;
        m_enableWTFLogging = enableWTFLogging;
        // The confirmation is written with Log.wtf whatever the new flags are, so it appears even
        // when every level is switched off.
        Log.wtf(TAG, "Log Level is set info:" + info + " warning: " + warning + " error: " + error + " enableWTFLogging:" + enableWTFLogging);
    }

    public static void Log(String msg) {
        printLog(msg, AN_LoggerLogType.Info);
    }

    public static void LogWarning(String msg) {
        printLog(msg, AN_LoggerLogType.Warning);
    }

    public static void LogError(String msg) {
        printLog(msg, AN_LoggerLogType.Error);
    }

    private static void printLog(String msg, AN_LoggerLogType logType) {
        boolean print = true;

        if (logType == AN_LoggerLogType.Info && !m_info)
            print = false;

        if (logType == AN_LoggerLogType.Warning && !m_warning)
            print = false;

        if (logType == AN_LoggerLogType.Error && !m_error)
            print = false;

        if (print) {
            // A message over 1000 characters gets a notice line first and is then printed whole;
            // for example, a 1500-character message produces two log calls.
            if(msg.length() > 1000) {
                //todo: need to do something, we can't just print a log that will never be printed by adb
                PrintNativeLog("Communication log to big to print it, we need to do something about it", logType);
                PrintNativeLog(msg, logType);
            } else {
                PrintNativeLog(msg, logType);
            }
        }
    }

    private static void PrintNativeLog(String msg, AN_LoggerLogType logType) {
        if (m_enableWTFLogging) {
            Log.wtf(TAG, msg);
        } else {
            switch (logType) {
                case Info:
                    Log.d(TAG, msg);
                    break;

                case Warning:
                    Log.w(TAG, msg);
                    break;

                case Error:
                    Log.e(TAG, msg);
                    break;
            }
        }
    }
}
