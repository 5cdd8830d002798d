package com.bravedex.prosaver;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers the device for push messages: gets the GCM token and subscribes it to the global
 * topic, so pushes reach GCMListener.
 */
public class RegistrationIntent extends IntentService {
    public RegistrationIntent() {
        super("RegistrationIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            GcmPubSub.getInstance(this).subscribe(token, "/topics/global", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
