// Stand-in for Firebase's FirebaseApp: the push service cannot be reached here, so the app is only
// recorded in memory. Only the members that the app calls.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();
    /** The application the apps belong to: a new one is a new process, which starts with none. */
    private static Context process;
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    public static synchronized List<FirebaseApp> getApps(Context context) { join(context); return new ArrayList<>(APPS); }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        join(context);
        if (!APPS.isEmpty()) throw new IllegalStateException("FirebaseApp already exists");
        FirebaseApp app = new FirebaseApp(options);
        APPS.add(app);
        return app;
    }

    private static void join(Context context) {
        if (context == null || context.getApplicationContext() == process) return;
        process = context.getApplicationContext();
        APPS.clear();
    }

    public FirebaseOptions getOptions() { return options; }
}
