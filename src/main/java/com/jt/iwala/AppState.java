package com.jt.iwala;

/**
 * Process-wide state shared by screens.
 */
public class AppState {
    /** False once the main screen has been destroyed. */
    public static boolean initialized;
    /** Uid of the peer whose chat is open ("" when none). */
    public static String chatPeerUid = "";
}
