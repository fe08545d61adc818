// Stand-in for Firebase's FirebaseMessaging, because the on-device service is missing here.
// It records topic subscriptions so a run can read them.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** For runs: a copy of the subscribed topics. */
    public static Set<String> getSubscribedTopics() {
        synchronized (INSTANCE) {
            return new LinkedHashSet<>(INSTANCE.topics);
        }
    }

    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.topics.clear();
        }
    }
}
