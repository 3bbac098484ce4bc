/*
 * Connects native code to Unity: results are serialized to JSON with one shared, lazily created
 * Gson and delivered to an AN_CallbackJsonHandler on the thread that registered the handler.
 * RegisterMessageHandler must run first because it creates the Handler that RunOnUnityThread posts
 * to; before that call, sendCallback only logs an error and the callback never fires. toJson and
 * fromJson reuse the same Gson instance.
 */
package com.calmebex.iapnative.core.utility;

import android.app.Activity;
import android.os.Handler;
import android.os.StrictMode;

import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class AN_UnityBridge {
    private static Gson gson;
    public static Activity currentActivity;
    private static Handler unityMainThreadHandler;

    public static void RegisterMessageHandler() {
        AN_Logger.Log("RegisterMessageHandler");
        if (unityMainThreadHandler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so this call must come
            // from the thread that should receive callbacks; a second call keeps the first Handler
            // and activity.
            unityMainThreadHandler = new Handler();
            currentActivity = UnityPlayer.currentActivity;
        }
        AN_Logger.Log("Handler registered");

        // A fresh builder enables no checks, so this replaces any existing VM policy with an empty
        // one.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        AN_Logger.Log("StrictMode set");
    }

    public static void sendCallback(final AN_CallbackJsonHandler callback, final Object result) {
        sendCallback(callback, result, true);
    }

    public static void sendCallback(final AN_CallbackJsonHandler callback, final Object result, final boolean success) {
        RunOnUnityThread(() -> {
            AN_Logger.Log("sendCallback final");
            // The result is serialized only when the posted task runs, so changes made to it after
            // sendCallback returns can appear in the JSON.
            String json = GetGson().toJson(result);
            callback.onHandleResult(json, success);
        });
    }

    private static void RunOnUnityThread(Runnable runnable) {
        if (unityMainThreadHandler != null && runnable != null) {
            try {
                // When the looper thread is dead, the runnable is dropped and only an error is
                // logged.
                if (unityMainThreadHandler.getLooper().getThread().isAlive()) {
                    unityMainThreadHandler.post(runnable);
                } else {
                    AN_Logger.LogError("Can't post on a unityMainThreadHandler, thread not alive");
                }
            } catch (Exception e) {
                AN_Logger.LogError("Can't post on a unityMainThreadHandler, exception on post");
            }
        } else {
            AN_Logger.LogError("Can't post on a unityMainThreadHandler, unityMainThreadHandler: " + (unityMainThreadHandler != null) + "runnable: " + (runnable != null));
        }
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GetGson().fromJson(json, classOfT);
    }

    public static String toJson(Object object) {
        return GetGson().toJson(object);
    }

    private static Gson GetGson() {
        if (gson == null) {
            gson = new Gson();
        }

        return gson;
    }

    private static void PrintingStackTrace() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        for (int i = 1; i < traces.length; i++) {
            StackTraceElement ste = traces[i];
            AN_Logger.Log("\tat " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
        }
    }
}
