/*
 * A JSON-over-HTTPS client for a community service that talks only to one of two fixed hosts,
 * keeping the chosen host, a per-host cookie jar and consent flags in a Vault. boot must run
 * first: it picks the host, loads the community config and, for some failures, retries on the
 * staging host. The config supplies the CSRF cookie name used by hasMember, needsMessengerSession
 * and write. Every call funnels through request, which sends stored cookies, saves returned ones,
 * unwraps an ok/data/error envelope and throws Failure with the HTTP status on error.
 */
package com.dornero.nyxchat;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Community {
  static final String LIVE = "chat-community.example";
  static final String STAGE = "staging.chat-community.example";
  /**
   * Volatile because boot changes it while other threads may be reading it; it also keys the
   * cookie jar.
   */
  volatile String host;
  final Vault vault;
  /**
   * Empty until boot, so the CSRF cookie name looks up as the empty string before then.
   */
  JSONObject config = new JSONObject();

  Community(Context c) {
    vault = new Vault(c);
    String saved = vault.get("origin");
    // A stored origin is kept only if it is one of the two known hosts.
    host = validHost(saved) ? saved : LIVE;
  }

  static boolean validHost(String candidate) {
    return LIVE.equals(candidate) || STAGE.equals(candidate);
  }

  /**
   * Takes alternating key/value pairs; an odd count or a non-String key fails at runtime, and a
   * JSON error is rethrown unchecked.
   */
  static JSONObject obj(Object... values) {
    JSONObject result = new JSONObject();
    try {
      for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
      return result;
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  static JSONObject map(Object value) {
    return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
  }

  static JSONArray list(JSONObject data, String key) {
    JSONArray value = data.optJSONArray(key);
    return value == null ? new JSONArray() : value;
  }

  /**
   * The isNull check makes a missing key or a JSON null give an empty string rather than the text
   * null.
   */
  static String str(JSONObject data, String key) {
    return data == null || data.isNull(key) ? "" : data.optString(key);
  }

  /**
   * A stored value that fails to parse, such as the empty string that forget writes, yields an
   * empty jar.
   */
  private JSONObject jar() {
    try { return new JSONObject(vault.get("jar:" + host)); } catch (JSONException e) { return new JSONObject(); }
  }

  // With header set, returns all live cookies as a Cookie header; otherwise the decoded value of the wanted cookie.
  private String cookies(String wanted, boolean header) {
    JSONObject saved = jar();
    StringJoiner values = new StringJoiner("; ");
    for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
      String key = keys.next();
      JSONObject item = saved.optJSONObject(key);
      // Entries with no expiry field default to 0 and are treated as expired.
      if (item == null || item.optLong("until", 0) <= System.currentTimeMillis()) continue;
      String value = item.optString("value");
      if (!header && key.equals(wanted)) return Uri.decode(value);
      values.add(key + "=" + value);
    }
    return header ? values.toString() : "";
  }

  private void saveCookies(List<String> sent) {
    if (sent == null || sent.isEmpty()) return;
    JSONObject saved = jar();
    for (String raw : sent) {
      try {
        for (HttpCookie cookie : HttpCookie.parse(raw)) {
          String name = cookie.getName(), value = cookie.getValue();
          // An empty value or a max-age of 0 deletes the cookie, which is how the server logs it
          // out.
          if (value == null || value.isEmpty() || cookie.getMaxAge() == 0) saved.remove(name);
          else {
            long declared = cookie.getMaxAge();
            // Cookies with no lifetime (max-age -1) never expire here; others are capped at ten
            // years, e.g. max-age 3600 expires 3,600,000 ms from now.
            long expires = declared < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + Math.min(declared, 10 * 365 * 24L * 3600) * 1000L;
            saved.put(name, obj("value", value, "until", expires));
          }
        }
      } catch (Exception ignored) {}
    }
    vault.put("jar:" + host, saved.toString());
  }

  boolean hasMember() {
    return !cookies(config.optString("csrf_cookie_name"), false).isEmpty();
  }

  boolean needsMessengerSession() {
    return cookies(config.optString("csrf_cookie_name"), false).startsWith("age_");
  }

  void boot() throws Exception {
    String saved = vault.get("origin");
    // The staging host survives a restart only while registration or pending state exists;
    // otherwise boot returns to the live host.
    boolean savedStage = validHost(saved) && (!vault.get("registration").isEmpty() || !vault.get("pending").isEmpty());
    host = savedStage ? saved : LIVE;
    try {
      config = capabilities();
    } catch (IOException first) {
      if (savedStage || !host.equals(LIVE)) throw first;
      // Only fall back to staging when the live host looks unavailable rather than rejecting the client.
      boolean fallbackStatus = !(first instanceof Failure) || ((Failure) first).status == 200 || ((Failure) first).status == 404 || ((Failure) first).status == 410 || ((Failure) first).status >= 500;
      // For example, 403 rethrows, while 503, a timeout or a config rejection raised as a plain
      // IOException moves to staging.
      if (!fallbackStatus) throw first;
      host = STAGE; config = capabilities();
    }
    // The origin is stored only after a config has loaded successfully.
    vault.put("origin", host);
  }

  private JSONObject capabilities() throws Exception {
    JSONObject loaded = map(get("public/community-config"));
    // A missing flag reads as 0 and is rejected.
    if (loaded.optInt("nyx_chat_android") < 2) throw new IOException("The community has not enabled NYX-CHAT for Android here yet.");
    if (!loaded.has("providers")) throw new IOException("The community sign-in service is unavailable.");
    return loaded;
  }

  synchronized Object get(String path) throws Exception {
    return request("GET", path, null, "");
  }
  Object observe(String kind, String target) throws Exception {
    synchronized(this){
      // Without stored consent, no request is made and null is returned.
      if(!"yes".equals(vault.get("analytics"))) return null;
      return request("POST", "public/target/observe", obj("events",new JSONArray().put(obj("id",UUID.randomUUID().toString(),"kind",kind,"page","/apps/nyx-chat/android/","control",target))), "");
    }
  }

  synchronized Object write(String method, String path, JSONObject body, boolean tokenOnly) throws Exception {
    // With tokenOnly, a fresh token is fetched first (the lock is reentrant), and a response
    // lacking it throws; otherwise the CSRF cookie value is sent.
    String csrf = tokenOnly ? map(get("public/form-token")).getString("token") : cookies(config.optString("csrf_cookie_name"), false);
    return request(method, path, body, csrf);
  }

  synchronized void forget() {
    // Only the current host's cookie jar is cleared; the other host's jar remains stored.
    vault.put("jar:" + host, ""); vault.put("pending", ""); vault.put("registration", ""); vault.put("member", ""); vault.put("origin", "");
  }

  private Object request(String method, String path, JSONObject body, String token) throws Exception {
    // Paths must be relative with no parent segments, so every request stays under the API prefix
    // of an allowed host.
    if (!validHost(host) || path.startsWith("/") || path.contains("..")) throw new IOException("Invalid community address.");
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host + "/api/v1/" + path).openConnection();
    // Redirects are not followed, so a 3xx reply fails the status check instead of leaving the
    // host.
    connection.setConnectTimeout(8000); connection.setReadTimeout(20000); connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "NYX-CHAT Android/" + BuildConfig.VERSION_NAME); connection.setRequestProperty("X-Nyx-Chat-Edition", BuildConfig.FLAVOR);
    connection.setRequestProperty("Origin", "https://" + host);
    String cookie = cookies("", true);
    if (path.equals("public/target/observe") && "yes".equals(vault.get("analytics"))) {
      String consent = obj("version","nyx-chat-android-1","decision","accepted","purposes",obj("analytics",true,"marketing",false)).toString();
      // The consent cookie is added only to observe calls made with analytics consent.
      cookie += (cookie.isEmpty() ? "" : "; ") + "vs_consent_v2=" + Uri.encode(consent);
    }
    if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
    try {
      if (body != null) {
        connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (!token.isEmpty()) connection.setRequestProperty("X-CSRF-Token", token);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int status = connection.getResponseCode();
      // Cookies are saved before the body is read, so even error replies can set or clear session
      // cookies.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(header.getKey())) saveCookies(header.getValue());
      // The error stream may be null; read then returns "", which fails to parse and becomes a
      // Failure.
      InputStream raw = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      JSONObject envelope;
      try { envelope = new JSONObject(read(raw, 4194304)); }
      catch (JSONException e) { throw new Failure(status, "The community did not return a readable response."); }
      // Success requires both ok true in the envelope and a 2xx status.
      if (!envelope.optBoolean("ok") || status < 200 || status >= 300) throw new Failure(status, map(envelope.opt("error")).optString("message", "Unable to reach the community."));
      return envelope.opt("data");
    } finally { connection.disconnect(); }
  }

  static String read(InputStream raw, int limit) throws IOException {
    if (raw == null) return "";
    try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int count;
      // Reading stops with an error once the total would exceed the limit (4 MiB here), before
      // those bytes are buffered; both streams are closed either way.
      while ((count = input.read(buffer)) != -1) { if (output.size() + count > limit) throw new IOException("Response exceeded its size limit."); output.write(buffer, 0, count); }
      return output.toString("UTF-8");
    }
  }
  /**
   * Carries the HTTP status so boot can decide whether to fall back.
   */
  static class Failure extends IOException { final int status; Failure(int status, String message) { super(message); this.status = status; } }
}
