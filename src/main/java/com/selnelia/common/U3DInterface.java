/*
 * Sends every message to the single Unity object SDKManager, and the type names the method that
 * receives it.
 */
package com.selnelia.common;

import com.unity3d.player.UnityPlayer;

/** Hands messages to the Unity game. */
public class U3DInterface {
    private static final String GAME_OBJECT = "SDKManager";

    public static void SendMessage(String type, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, type, message);
    }
}
