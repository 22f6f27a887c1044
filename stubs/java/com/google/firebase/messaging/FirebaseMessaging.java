// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which can't be had here for the
// support library. It only keeps the set of subscribed topics.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /**
     * A copy of the topics subscribed to now.
     */
    public Set<String> getTopics() {
        return new HashSet<>(topics);
    }
}
