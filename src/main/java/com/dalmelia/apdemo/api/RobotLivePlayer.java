package com.dalmelia.apdemo.api;

/**
 * Player of the robot's live video.
 */
public class RobotLivePlayer {
    private static RobotLivePlayer player;

    private RobotLivePlayer() {
    }

    public static synchronized RobotLivePlayer getPlayer() {
        if (player == null) {
            player = new RobotLivePlayer();
        }
        return player;
    }

    public void stop() {
        // Nothing in this app starts a live stream, so there is nothing to end.
    }
}
