/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here). UnitySendMessage
 * keeps and prints each message, so a run shows what the game would have received.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Every message sent, oldest first, as "object.method(argument)". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + "." + method + "(" + argument + ")";
        messages.add(message);
        System.out.println("Unity received " + message);
    }
}
