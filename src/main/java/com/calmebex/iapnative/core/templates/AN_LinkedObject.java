/*
 * Registers an object in AN_HashStorage and holds only its integer key, so the JSON from toJson
 * carries that key rather than the object itself.
 */
package com.calmebex.iapnative.core.templates;

import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.calmebex.iapnative.core.utility.AN_UnityBridge;

public class AN_LinkedObject {

    private int m_HashCode;

    public AN_LinkedObject(Object obj) {
        m_HashCode = AN_HashStorage.add(obj);
    }

    public String toJson() {
        return AN_UnityBridge.toJson(this);
    }

    public Object getObject() {
        return AN_HashStorage.get(m_HashCode);
    }
}
