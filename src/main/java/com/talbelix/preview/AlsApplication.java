/*
 * Sets up the default Firebase app from a JSON config holding appId, projectId, senderId and
 * apiKey. The config is kept in private preferences, so each launch replays the last accepted one.
 * initialize checks the shape of each field, builds the app once, and stores the payload only
 * after that succeeds.
 */
package com.talbelix.preview;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

public final class AlsApplication extends Application {
  static final String PREFS = "als_native_push";

  @Override
  public void onCreate() {
    super.onCreate();
    // On a first launch the stored value is "", which JSONObject rejects, so initialize returns
    // false and the app runs without Firebase.
    initialize(this, getSharedPreferences(PREFS, MODE_PRIVATE).getString("config", ""));
  }

  static synchronized boolean initialize(Context context, String payload) {
    try {
      // Once any app exists, a new payload is neither checked nor stored.
      if (!FirebaseApp.getApps(context).isEmpty()) return true;
      JSONObject config = new JSONObject(payload);
      String appId = config.getString("appId");
      String projectId = config.getString("projectId");
      String senderId = config.getString("senderId");
      String apiKey = config.getString("apiKey");
      if (!appId.matches("1:[0-9]+:android:[a-fA-F0-9]+")
          || !senderId.matches("[0-9]+")
          || !projectId.matches("[a-z][a-z0-9-]{4,62}")
          || !apiKey.matches("AIza[A-Za-z0-9_-]{35}")) return false;
      FirebaseApp.initializeApp(
          context,
          new FirebaseOptions.Builder()
              .setApplicationId(appId)
              .setProjectId(projectId)
              .setGcmSenderId(senderId)
              .setApiKey(apiKey)
              .build());
      context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("config", payload).apply();
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
}
