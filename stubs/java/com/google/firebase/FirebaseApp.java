/*
 * Stand-in for Firebase's FirebaseApp, which needs Google Play services on the device. It holds the
 * one default app of this process, made from the google_app_id string of the app's resources.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
  private static final List<FirebaseApp> APPS = new ArrayList<>();
  private final Context context;

  private FirebaseApp(Context context) {
    this.context = context;
  }

  public static List<FirebaseApp> getApps(Context context) {
    synchronized (APPS) {
      return new ArrayList<>(APPS);
    }
  }

  /** Returns null where the package has no google_app_id, as without a configuration. */
  public static FirebaseApp initializeApp(Context context) {
    synchronized (APPS) {
      if (!APPS.isEmpty()) return APPS.get(0);
      int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
      if (id == 0 || context.getString(id).isEmpty()) return null;
      FirebaseApp app = new FirebaseApp(context.getApplicationContext());
      APPS.add(app);
      return app;
    }
  }

  public Context getApplicationContext() {
    return context;
  }

  public static FirebaseApp getInstance() {
    synchronized (APPS) {
      if (APPS.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
      return APPS.get(0);
    }
  }
}
