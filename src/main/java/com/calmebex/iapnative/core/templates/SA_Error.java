/*
 * Error code and message pair carried inside results and serialized with them.
 */
package com.calmebex.iapnative.core.templates;

public class SA_Error extends AN_Serialized {
    private int m_code;
    private String m_message;

    public SA_Error(int code) {
        // Defaults the message to an empty string rather than null.
        this(code, "");
    }

    public SA_Error(int code, String message) {
        this.m_code = code;
        this.m_message = message;
    }

    public int getCode() {
        return m_code;
    }

    public String getMessage() {
        return m_message;
    }
}
