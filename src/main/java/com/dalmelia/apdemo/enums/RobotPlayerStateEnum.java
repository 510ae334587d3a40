/*
 * Playback states of a robot media player, including an idle state.
 */
package com.dalmelia.apdemo.enums;

public enum RobotPlayerStateEnum {
    STATE_PLAY,
    STATE_PAUSE,
    STATE_STOP,
    STSTE_IDLE
}
