package com.mivorio.dev295341.app391346;

/** How the user's audio is played: the radio screens stream it. */
public enum PlayerType {
    STREAM
}
