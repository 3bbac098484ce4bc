/*
 * Levels that AN_Logger filters on and maps to android.util.Log methods.
 */
package com.calmebex.iapnative.core.utility;

public enum AN_LoggerLogType {
    Info,
    Warning,
    Error
}
