// Stand-in for Unity's UnityPlayer, which the Unity app brings: only the activity Unity runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
