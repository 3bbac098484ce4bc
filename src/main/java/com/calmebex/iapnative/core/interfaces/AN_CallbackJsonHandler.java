/*
 * Callback contract that AN_UnityBridge.sendCallback invokes with a Gson-serialized result and a
 * success flag.
 */
package com.calmebex.iapnative.core.interfaces;

public interface AN_CallbackJsonHandler {
    public void onHandleResult(String json, boolean success);
}
