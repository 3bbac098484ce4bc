/*
 * Base result whose only state is an optional error: a null m_error means success, and both
 * HasError and IsSucceeded derive from it.
 */
package com.calmebex.iapnative.core.templates;

public class SA_Result extends AN_Serialized {
    private SA_Error m_error = null;

    public SA_Result() {

    }

    /**
     * For empty Result with error
     */
    public SA_Result(int code, String message) {
        m_error = new SA_Error(code, message);
    }

    public SA_Result(SA_Error e) {
        this.m_error = e;
    }

    public SA_Error getError() {
        return m_error;
    }

    /**
     * Passing null clears the error and turns the result back into a success.
     */
    public void setError(SA_Error error) {
        this.m_error = error;
    }

    public boolean HasError() {
        return m_error != null;
    }

    public boolean IsSucceeded() {
        return !HasError();
    }
}
