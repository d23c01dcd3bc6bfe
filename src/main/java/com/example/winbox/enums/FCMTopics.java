package com.example.winbox.enums;

/**
 * The FCM topics that the app subscribes to, each constant holding its topic name.
 */
public enum FCMTopics {
    GENERAL("general"),
    UPDATES("updates");

    private final String topicName;

    FCMTopics(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Get the topic names of all constants, in their order
     */
    public static String[] getAllTopicNames() {
        FCMTopics[] topics = values();
        String[] names = new String[topics.length];
        for (int i = 0; i < topics.length; i++) {
            names[i] = topics[i].topicName;
        }
        return names;
    }
}
