// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, for building and testing the
// plug-in without Unity. It holds only the two members that the plug-in calls. It is compiled with
// the main code but left out of the jar, so that a game's own UnityPlayer is the one used.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** The game's activity; the host sets it. */
    public static Activity currentActivity;

    /** Every message sent, as {gameObject, methodName, message}, for the example and the tests. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + " " + methodName + " " + message);
        messages.add(new String[] {gameObject, methodName, message});
    }
}
