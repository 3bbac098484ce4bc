/*
 * Base for types sent as JSON; toJson serializes the runtime object, so subclass fields are
 * included.
 */
package com.calmebex.iapnative.core.templates;

import com.calmebex.iapnative.core.utility.AN_UnityBridge;

public class AN_Serialized {

    public String toJson() {
        return AN_UnityBridge.toJson(this);
    }

}
