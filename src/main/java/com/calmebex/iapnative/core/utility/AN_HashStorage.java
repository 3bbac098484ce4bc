/*
 * Process-wide registry that maps an object's hashCode to the object, so the object can be
 * referred to by an int id. Entries stay until Dispose removes them.
 */
package com.calmebex.iapnative.core.utility;

import java.util.Arrays;
import java.util.HashMap;

public class AN_HashStorage {

    public static final int NULL_POINTER = -1;
    private static HashMap<Integer, Object> objectsMap = new HashMap<Integer, Object>();

    public static int add(Object obj) {
        if (obj == null) {
            AN_Logger.LogError("Attempt to link to the  NULL object: " + Arrays.toString(Thread.currentThread().getStackTrace()));
            return NULL_POINTER;
        }
        int code = obj.hashCode();
        // If a different object already holds this hash code, the first object stays mapped and
        // the new one gets the same id, so get returns the older object.
        if (!objectsMap.containsKey(code)) {
            objectsMap.put(code, obj);
        }
        return code;
    }

    /**
     * Unlike add, this overwrites any existing entry under the code.
     */
    public static void put(int hashCode, Object obj) {
        objectsMap.put(hashCode, obj);
    }

    public static Object get(int hashCode) {
        return objectsMap.get(hashCode);
    }

    public static void Dispose(int hashCode){
        if(objectsMap.containsKey(hashCode)){
            AN_Logger.Log(get(hashCode) + " object with id: " + hashCode + " removed from hash storage");
            objectsMap.remove(hashCode);
        } else {
            AN_Logger.Log("failed to remove object from hash storage with id: " + hashCode);
        }
    }
}
