// Stand-in for Firebase Cloud Messaging: no push service can be reached here, so the device token
// is made on this device (random, kept for the process) once a FirebaseApp exists.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private boolean autoInit;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (FirebaseApp.getApps(null).isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    public synchronized Task<String> getToken() {
        if (!autoInit) return Task.failed(new IllegalStateException("auto-init is disabled"));
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            StringBuilder out = new StringBuilder(FirebaseApp.getApps(null).get(0).getOptions().getGcmSenderId()).append(':');
            for (byte b : random) out.append(String.format("%02x", b));
            token = out.toString();
        }
        return Task.done(token);
    }
}
