package com.selnelia.common;

/** The base of the game's Application. */
public class CommonApplication extends android.app.Application {
}
