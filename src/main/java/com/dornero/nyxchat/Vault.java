package com.dornero.nyxchat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private key-value store, kept in its SharedPreferences so values outlive the
 * activity. A key with nothing stored reads as "", and putting "" clears it.
 */
final class Vault {
  private final SharedPreferences store;

  Vault(Context context) {
    store = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
  }

  String get(String key) {
    return store.getString(key, "");
  }

  void put(String key, String value) {
    if (value.isEmpty()) store.edit().remove(key).apply();
    else store.edit().putString(key, value).apply();
  }
}
