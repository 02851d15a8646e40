/*
 * Used as the method name when a message is sent to Unity.
 */
package com.selnelia.common;

/** The game's methods that receive the SDK's answers. */
public class MessageType {
    public static final String ON_LOGIN = "OnLogin";
    public static final String ON_LOGOUT = "OnLogout";
}
