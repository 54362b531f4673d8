/*
 * Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's
 * push servers. The token is made for this install and kept in the app's preferences until
 * deleteToken; the Tasks are the real ones of play-services-tasks.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
  private final SharedPreferences store;

  private FirebaseMessaging(SharedPreferences store) {
    this.store = store;
  }

  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("push-stand-in", 0));
  }

  public Task<String> getToken() {
    synchronized (FirebaseMessaging.class) {
      String token = store.getString("token", "");
      if (token.isEmpty()) {
        token = UUID.randomUUID() + ":" + UUID.randomUUID().toString().replace("-", "");
        store.edit().putString("token", token).commit();
      }
      return Tasks.forResult(token);
    }
  }

  public Task<Void> deleteToken() {
    store.edit().remove("token").commit();
    return Tasks.forResult(null);
  }

  public void setAutoInitEnabled(boolean enabled) {
    store.edit().putBoolean("autoInit", enabled).commit();
  }
}
