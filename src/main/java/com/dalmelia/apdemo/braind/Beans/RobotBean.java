package com.dalmelia.apdemo.braind.Beans;

/**
 * A BrainD robot that answered the discovery broadcast.
 */
public class RobotBean {
    public String ip;
    public int type;
    public String version;
}
