/*
 * Handles the two callbacks that FirebaseMessagingService delivers. onNewToken saves the token
 * locally first and, only when an account is active, schedules its upload through
 * NetworkRequestJobService under the post_token tag, so the post waits for a network and is
 * retried on failure. onMessageReceived reads title, message and image from the data payload and
 * posts one notification built by NotificationHelper.
 */
package com.priribex.mytelanganastore.service;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.helper.NotificationHelper;
import com.priribex.mytelanganastore.utils.AccountUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives push messages and device tokens. A message shows as a notification, on the secondary
 * channel when it carries an image; a new token is stored and, for a logged-in user, uploaded.
 */
public class AppMessagingService extends FirebaseMessagingService {

    /**
     * Shared across messages so each notification gets a new id (1, 2, 3 and so on) instead of
     * replacing the last one. The count starts again from 1 in a new process.
     */
    private static final AtomicInteger notificationId = new AtomicInteger();

    @Override
    public void onNewToken(String token) {
        // The token is saved even without an account, so it is already on the device when a user
        // logs in.
        AccountUtils.setToken(this, token);
        if (AccountUtils.hasActiveAccount(this)) {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put(getString(R.string.post_request), "token");
            dataMap.put(getString(R.string.post_token), token);
            dataMap.put(getString(R.string.post_user_id), String.valueOf(AccountUtils.getUserID(this)));

            Bundle bundle = new Bundle();
            bundle.putSerializable(getString(R.string.param_post_param), dataMap);
            // Using post_token as the job tag means a newer token replaces a still-pending upload
            // of an older one.
            NetworkRequestJobService.scheduleRequest(this, bundle, getString(R.string.post_token));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");
        String image = data.get("image");

        NotificationHelper helper = new NotificationHelper(this);
        // An absent or empty image key picks the default notification. Any other value is passed
        // to the secondary builder.
        if (image == null || image.isEmpty()) {
            helper.notify(notificationId.incrementAndGet(), helper.getNotificationDefault(title, message).build());
        } else {
            helper.notify(notificationId.incrementAndGet(), helper.getNotificationSecondary(title, message, image).build());
        }
    }
}
