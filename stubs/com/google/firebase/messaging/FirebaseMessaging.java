// Stand-in for Firebase Cloud Messaging's client (Google's push service needs its servers and a
// project's credentials): it keeps this device's topic subscriptions itself. While reachable is
// false, as with no connection to the service, subscription changes fail and change nothing.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();
    public boolean reachable = true;

    /**
     * Unlike the real one, this needs no initialized FirebaseApp.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (!reachable) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        topics.add(topic);
        // Done at once; the real task completes after the servers answer.
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (!reachable) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    public Set<String> getTopics() {
        return Collections.unmodifiableSet(topics);
    }
}
