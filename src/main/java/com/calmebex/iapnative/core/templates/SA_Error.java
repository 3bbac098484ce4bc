package com.calmebex.iapnative.core.templates;

public class SA_Error extends AN_Serialized {
    private int m_code;
    private String m_message;

    public SA_Error(int m_code) {
        this(m_code, "");
    }

    public SA_Error(int m_code, String m_message) {
        this.m_code = m_code;
        this.m_message = m_message;
    }

    public int getmCode() {
        return m_code;
    }

    public String getmMessage() {
        return m_message;
    }
}
