// Stand-in for Google Cloud Messaging's topics (not served): a subscription is kept on the device,
// in the Instance ID stand-in's preferences file, as the topics of its token.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences store;

    private GcmPubSub(Context context) {
        store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic or token");
        }
        Set<String> topics = new HashSet<>(store.getStringSet("topics|" + registrationToken, new HashSet<String>()));
        topics.add(topic);
        store.edit().putStringSet("topics|" + registrationToken, topics).commit();
    }
}
