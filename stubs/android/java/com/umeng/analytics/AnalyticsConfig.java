package com.umeng.analytics;

/**
 * Stand-in for the analytics SDK's settings: the channel it is given is recorded with the events.
 */
public class AnalyticsConfig {

    public static void setChannel(String channel) {
        MobclickAgent.record("channel " + channel);
    }
}
