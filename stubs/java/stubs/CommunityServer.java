/*
 * Stand-in for the community service and the sign-in providers' pages, which can't be reached
 * here: one small HTTPS server on port 443 of this machine that answers for both community hosts
 * and the provider hosts of MainActivity.HOSTS (stubs/hosts points those names here). Its state is
 * kept in memory, seeded from stubs/community.json. It prints one line per request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each request by its Host header: provider hosts go to authorize, the app page path gets
 * fixed HTML, and every other path goes to api under the server's lock, where a thrown Reply
 * becomes its status and a JSON error. Any other exception becomes 400, and 503 is sent as plain
 * text. Sign-in runs in a fixed order. auth/<provider>/start files a pending authorization, the
 * provider host swaps it for a one-use ticket, and android-return trades the ticket for a session
 * or a registration token. register then makes the new member. The erasure flow reuses the same
 * path but marks the session verified instead.
 */
public final class CommunityServer {
  public static final String LIVE = "chat-community.example", STAGE = "staging.chat-community.example";
  static final String SESSION = "nyx_session", CSRF = "nyx_csrf", PHRASE = "DELETE MY ACCOUNT";
  static final Map<String, String> PROVIDER_HOSTS = Map.of("google", "accounts.google.com",
      "facebook", "www.facebook.com", "discord", "discord.com", "apple", "appleid.apple.com",
      "patreon", "www.patreon.com", "fanvue", "auth.fanvue.com");
  static final Set<String> CATEGORIES = Set.of("child_safety", "real_violence", "hate", "bullying", "spam_scam", "other");
  private static CommunityServer running;

  /** With liveDown, the live host answers 503, as an unavailable host would. */
  public volatile boolean liveDown;
  public volatile int androidLevel = 2;
  public final Map<String, Boolean> providers = new LinkedHashMap<>();
  public final List<Member> members = new ArrayList<>();
  public final List<JSONObject> reports = new ArrayList<>(), observed = new ArrayList<>();
  /** Push registrations by device token. */
  public final Map<String, JSONObject> pushes = new HashMap<>();
  final Map<String, Session> sessions = new HashMap<>();
  final Map<String, Channel> channels = new LinkedHashMap<>();
  final Map<String, JSONObject> authorizations = new HashMap<>(), tickets = new HashMap<>(), registrations = new HashMap<>();
  final Map<String, Session> erasing = new HashMap<>();
  final Set<String> formTokens = new HashSet<>();
  final String siteKey;
  final SecureRandom random = new SecureRandom();
  long nextMessage = 1;

  public static final class Member {
    public final String publicId = UUID.randomUUID().toString();
    public String handle, displayName, provider, identity, age;
    public boolean online;
    final Set<String> blocked = new HashSet<>();

    JSONObject json() {
      return obj("public_id", publicId, "handle", handle, "display_name", displayName, "avatar_url", "", "online", online);
    }
  }

  static final class Session {
    Member member;
    String csrf;
    boolean verified;
  }

  static final class Channel {
    final String publicId = UUID.randomUUID().toString();
    final Member a, b;
    final TreeMap<Long, JSONObject> messages = new TreeMap<>();
    final Map<Member, Long> read = new HashMap<>();

    Channel(Member a, Member b) { this.a = a; this.b = b; }
    Member peer(Member of) { return of == a ? b : a; }
  }

  CommunityServer(JSONObject seed) throws Exception {
    JSONObject configured = seed.getJSONObject("providers");
    for (String name : PROVIDER_HOSTS.keySet()) providers.put(name, configured.optBoolean(name));
    siteKey = seed.getString("site_key");
    JSONArray list = seed.getJSONArray("members");
    for (int i = 0; i < list.length(); i++) {
      JSONObject item = list.getJSONObject(i);
      member(item.getString("handle"), item.getString("display_name"), item.getString("provider"), item.getString("identity"), item.getString("age")).online = item.optBoolean("online");
    }
  }

  /** Starts the server once for this process and returns it; later calls return the same one. */
  public static synchronized CommunityServer start() throws Exception {
    if (running != null) return running;
    CommunityServer server = new CommunityServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/community.json")), StandardCharsets.UTF_8)));
    char[] password = "nyxchat-stub".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("stub.store", "target/stub-server.p12"))) { store.load(input, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "community-stand-in"); thread.setDaemon(true); return thread; }));
    https.createContext("/", server::serve);
    https.start();
    return running = server;
  }

  public synchronized Member member(String handle, String displayName, String provider, String identity, String age) {
    Member member = new Member();
    member.handle = handle; member.displayName = displayName; member.provider = provider; member.identity = identity; member.age = age;
    members.add(member);
    return member;
  }

  public synchronized Member find(String handle) {
    for (Member member : members) if (member.handle.equalsIgnoreCase(handle)) return member;
    return null;
  }

  // The other side of a conversation, played by runs and tests.

  /** Sends body from one member to another, opening their direct message as needed. */
  public synchronized JSONObject send(String from, String to, String body) throws Exception {
    Member author = find(from);
    return post(channel(author, find(to)), author, body);
  }

  /** Marks the conversation between the two members read for the first. */
  public synchronized void read(String reader, String other) throws Exception {
    Member member = find(reader);
    Channel channel = channel(member, find(other));
    channel.read.put(member, channel.messages.isEmpty() ? 0 : channel.messages.lastKey());
  }

  public synchronized void react(String handle, JSONObject message, String value, boolean active) throws Exception {
    Member member = find(handle);
    react(message(member, message.getString("public_id")), value, member.publicId, active);
  }

  // HTTP.

  static final class Reply extends Exception {
    final int status;
    Reply(int status, String message) { super(message); this.status = status; }
  }

  final class Request {
    final HttpExchange exchange;
    final String method, host, path;
    final Map<String, String> query = new HashMap<>(), cookies = new HashMap<>();
    final List<String> setCookies = new ArrayList<>();
    JSONObject body = new JSONObject();

    Request(HttpExchange exchange, String host, String text) throws Exception {
      this.exchange = exchange;
      this.host = host;
      method = exchange.getRequestMethod();
      URI uri = exchange.getRequestURI();
      path = uri.getPath();
      if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
      }
      List<String> sent = exchange.getRequestHeaders().get("Cookie");
      if (sent != null) for (String line : sent) for (String cookie : line.split(";\\s*")) {
        String[] parts = cookie.split("=", 2);
        if (parts.length == 2) cookies.put(parts[0].trim(), parts[1]);
      }
      if (!text.isEmpty()) body = new JSONObject(text);
    }

    String header(String name) { return String.valueOf(exchange.getRequestHeaders().getFirst(name)); }

    Session session() throws Exception {
      Session session = sessions.get(cookies.getOrDefault(SESSION, ""));
      if (session == null || session.member == null || session.csrf.startsWith("age_") || !members.contains(session.member)) throw new Reply(401, "Sign in to continue.");
      return session;
    }

    void cookie(String name, String value, int age) {
      setCookies.add(name + "=" + value + "; Path=/; Max-Age=" + age + "; Secure" + (name.equals(SESSION) ? "; HttpOnly" : ""));
    }

    /** A new signed-in session for member, its cookies set on this reply. */
    Session signIn(Member member, String csrf) {
      Session session = new Session();
      session.member = member;
      session.csrf = csrf;
      String id = token();
      sessions.put(id, session);
      cookie(SESSION, id, 2592000);
      cookie(CSRF, csrf, 2592000);
      return session;
    }

    void signOut() {
      sessions.remove(cookies.getOrDefault(SESSION, ""));
      cookie(SESSION, "", 0);
      cookie(CSRF, "", 0);
    }
  }

  static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

  static JSONObject obj(Object... values) {
    try {
      JSONObject result = new JSONObject();
      for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
      return result;
    } catch (Exception error) {
      throw new IllegalArgumentException(error);
    }
  }

  String token() {
    byte[] bytes = new byte[18];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  void serve(HttpExchange exchange) throws IOException {
    String text;
    try (InputStream input = exchange.getRequestBody()) { text = new String(input.readAllBytes(), StandardCharsets.UTF_8); }
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + host + " " + exchange.getRequestURI() + (text.isEmpty() ? "" : " " + text));
    int status = 200;
    String type = "application/json; charset=utf-8", answer;
    List<String> cookies = List.of();
    String location = null;
    try {
      if (host.equals(LIVE) && liveDown) throw new Reply(503, "unavailable");
      Request request = new Request(exchange, host, text);
      cookies = request.setCookies;
      // Each of the six provider hosts is answered here with an immediate 302 to the app. Unlike
      // the real providers, no sign-in page is ever shown.
      if (PROVIDER_HOSTS.containsValue(host)) {
        location = authorize(request);
        status = 302;
        answer = "";
      } else if (request.path.equals("/apps/nyx-chat/")) {
        type = "text/html; charset=utf-8";
        answer = "<!doctype html><html><head><title>NYX-CHAT</title>"
            + "<meta property='og:title' content='NYX-CHAT for Android'>"
            + "<meta property='og:description' content='Direct messages for the community.'>"
            + "<meta property='og:image' content='https://" + host + "/apps/nyx-chat/card.png'></head><body>NYX-CHAT</body></html>";
      } else {
        Object data;
        synchronized (this) {
          data = api(request);
        }
        answer = obj("ok", true, "data", data == null ? JSONObject.NULL : data).toString();
      }
    } catch (Reply reply) {
      status = reply.status;
      answer = obj("ok", false, "error", obj("message", reply.getMessage())).toString();
      if (status == 503) answer = "Service unavailable";
    } catch (Exception error) {
      status = 400;
      answer = obj("ok", false, "error", obj("message", "The request could not be read.")).toString();
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    for (String cookie : cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
    if (location != null) exchange.getResponseHeaders().set("Location", location);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  /** The provider's page: whoever plays the browser names the identity with login (and name). */
  synchronized String authorize(Request request) throws Exception {
    // Unlike a real provider, which signs the person in before returning to the app, this stub
    // asks for no credentials. It issues a ticket for whatever identity the login query parameter
    // names, and the display name defaults to that identity.
    JSONObject pending = authorizations.remove(request.query.getOrDefault("request", ""));
    String identity = request.query.getOrDefault("login", "");
    if (pending == null || !request.host.equals(PROVIDER_HOSTS.get(pending.getString("provider")))) throw new Reply(400, "This sign-in request is unknown.");
    if (identity.isEmpty()) throw new Reply(400, "Choose the account to sign in with.");
    String ticket = token();
    tickets.put(ticket, pending.put("identity", identity).put("name", request.query.getOrDefault("name", identity)));
    return pending.getString("package") + "://signin/" + pending.getString("provider") + "#" + ticket;
  }

  Object api(Request request) throws Exception {
    if (!request.path.startsWith("/api/v1/")) throw new Reply(404, "Not found.");
    String path = request.path.substring("/api/v1/".length()), method = request.method;
    boolean write = !method.equals("GET");
    boolean tokenOnly = write && (path.matches("auth/[a-z]+/start") || path.matches("auth/([a-z]+/)?register"));
    if (tokenOnly && !formTokens.remove(request.header("X-CSRF-Token"))) throw new Reply(403, "The form expired. Try again.");
    if (write && !tokenOnly && !path.equals("public/target/observe")) {
      String cookie = request.cookies.get(CSRF);
      if (cookie != null && !cookie.equals(request.header("X-CSRF-Token"))) throw new Reply(403, "The security token did not match.");
    }
    JSONObject body = request.body;
    Matcher match;
    if (path.equals("public/community-config")) {
      JSONObject names = new JSONObject();
      for (Map.Entry<String, Boolean> entry : providers.entrySet()) names.put(entry.getKey(), obj("configured", entry.getValue()));
      return obj("nyx_chat_android", androidLevel, "providers", names, "csrf_cookie_name", CSRF, "turnstile", obj("site_key", siteKey));
    }
    if (path.equals("public/form-token")) {
      String token = token();
      formTokens.add(token);
      return obj("token", token);
    }
    if (path.equals("public/target/observe") && write) {
      JSONArray events = body.getJSONArray("events");
      for (int i = 0; i < events.length(); i++) observed.add(events.getJSONObject(i).put("consent", request.cookies.containsKey("vs_consent_v2")));
      return obj("recorded", events.length());
    }
    if ((match = Pattern.compile("auth/([a-z]+)/start").matcher(path)).matches() && write) {
      if (!providers.getOrDefault(match.group(1), false)) throw new Reply(400, "This sign-in provider is unavailable.");
      return obj("authorize_url", authorization(match.group(1), body.getString("android_package"), null));
    }
    if (path.equals("members/erasure/start") && write) {
      Session session = request.session();
      String provider = body.getString("provider");
      if (!provider.equals(session.member.provider)) throw new Reply(400, "This provider is not linked to your account.");
      return obj("authorize_url", authorization(provider, body.getString("android_package"), session));
    }
    if ((match = Pattern.compile("auth/([a-z]+)/android-return").matcher(path)).matches() && write) return signIn(request, match.group(1), body.getString("ticket"));
    if ((match = Pattern.compile("auth/(?:([a-z]+)/)?register").matcher(path)).matches() && write) return register(request, match.group(1) == null ? "google" : match.group(1));
    if (path.equals("community/nyx-chat/android/session") && write) {
      Session session = sessions.get(request.cookies.getOrDefault(SESSION, ""));
      if (session == null || session.member == null || !session.csrf.startsWith("age_")) throw new Reply(401, "Sign in to continue.");
      session.csrf = token();
      request.cookie(CSRF, session.csrf, 2592000);
      return obj("state", "authenticated");
    }
    if (path.equals("auth/logout") && write) {
      request.signOut();
      return obj("signed_out", true);
    }
    Session session = request.session();
    Member me = session.member;
    if (path.equals("community/nyx-chat/inbox")) return inbox(me);
    if (path.equals("community/nyx-chat/contacts")) {
      String query = request.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
      JSONArray found = new JSONArray();
      for (Member other : members)
        if (other != me && other.age.equals("ok") && !blockedBetween(me, other) && (other.handle + " " + other.displayName).toLowerCase(Locale.ROOT).contains(query)) found.put(other.json());
      return found;
    }
    if ((match = Pattern.compile("community/dms/([0-9a-f-]{36})").matcher(path)).matches() && write) {
      Member peer = byId(match.group(1));
      if (peer == null || peer == me) throw new Reply(404, "That member was not found.");
      if (blockedBetween(me, peer)) throw new Reply(403, "You can't message this member.");
      Channel channel = channel(me, peer);
      return history(channel, me, newest(channel, Long.MAX_VALUE, 80)).put("channel", obj("public_id", channel.publicId, "peer", peer.json()));
    }
    if ((match = Pattern.compile("community/channels/([0-9a-f-]{36})/messages").matcher(path)).matches()) {
      Channel channel = channels.get(match.group(1));
      if (channel == null || (channel.a != me && channel.b != me) || blockedBetween(channel.a, channel.b)) throw new Reply(403, "You can't read this conversation.");
      if (write) return post(channel, me, body.optString("body").trim());
      List<JSONObject> rows;
      JSONObject known = null;
      if (request.query.containsKey("after")) {
        rows = new ArrayList<>(channel.messages.tailMap(Long.parseLong(request.query.get("after")), false).values());
        if (rows.size() > 120) rows = rows.subList(0, 120);
        known = new JSONObject();
        for (String id : request.query.getOrDefault("known", "").split(",")) {
          JSONObject message = id.isEmpty() ? null : channel.messages.get(Long.parseLong(id));
          if (message != null) known.put(id, view(message, me).get("reactions"));
        }
      } else rows = newest(channel, request.query.containsKey("before") ? Long.parseLong(request.query.get("before")) : Long.MAX_VALUE, 120);
      JSONObject answer = history(channel, me, rows);
      return known == null ? answer : answer.put("known", known);
    }
    if ((match = Pattern.compile("community/messages/([0-9a-f-]{36})/reactions").matcher(path)).matches() && write) {
      JSONObject message = message(me, match.group(1));
      react(message, body.getString("value"), me.publicId, body.getBoolean("active"));
      return obj("reactions", view(message, me).get("reactions"));
    }
    if ((match = Pattern.compile("community/messages/([0-9a-f-]{36})/link-preview/(\\d+)").matcher(path)).matches()) {
      JSONArray links = message(me, match.group(1)).getJSONArray("links");
      int index = Integer.parseInt(match.group(2));
      if (index >= links.length()) throw new Reply(404, "That link was not found.");
      return preview(links.getJSONObject(index).getString("url"));
    }
    if (path.equals("community/reports") && write) {
      if (!CATEGORIES.contains(body.optString("category"))) throw new Reply(400, "Choose a reason for the report.");
      if (!body.has("message_public_id") && !body.has("account_public_id")) throw new Reply(400, "Say what you are reporting.");
      reports.add(new JSONObject(body.toString()).put("reporter", me.publicId));
      return obj("received", true);
    }
    if ((match = Pattern.compile("community/blocks/([0-9a-f-]{36})").matcher(path)).matches() && write) {
      Member other = byId(match.group(1));
      if (other == null || other == me) throw new Reply(404, "That member was not found.");
      if (body.getBoolean("blocked")) me.blocked.add(other.publicId); else me.blocked.remove(other.publicId);
      return obj("blocked", body.getBoolean("blocked"));
    }
    if (path.equals("community/nyx-chat/android/push") && write) {
      String token = body.getString("device_token");
      if (body.getBoolean("messages") || body.getBoolean("announcements")) pushes.put(token, new JSONObject(body.toString()).put("member", me.publicId).put("host", request.host));
      else pushes.remove(token);
      return obj("registered", pushes.containsKey(token));
    }
    if (path.equals("members/erasure/status")) return obj("verified", session.verified);
    if (path.equals("auth/providers/linked")) return obj("linked", new JSONArray().put(me.provider));
    if (path.equals("members/erasure/confirm") && write) {
      if (!PHRASE.equals(body.optString("confirmation"))) throw new Reply(400, "Type " + PHRASE + " to confirm.");
      if (!session.verified) throw new Reply(403, "Verify with a linked provider first.");
      members.remove(me);
      request.signOut();
      return obj("accepted", true);
    }
    throw new Reply(404, "Not found.");
  }

  String authorization(String provider, String androidPackage, Session erasure) throws Exception {
    String id = token();
    JSONObject pending = obj("provider", provider, "package", androidPackage);
    if (erasure != null) pending.put("erasure", id);
    authorizations.put(id, pending);
    if (erasure != null) erasing.put(id, erasure);
    return "https://" + PROVIDER_HOSTS.get(provider) + "/authorize?request=" + id;
  }

  JSONObject signIn(Request request, String provider, String ticket) throws Exception {
    JSONObject pending = tickets.remove(ticket);
    if (pending == null || !pending.getString("provider").equals(provider)) throw new Reply(400, "This sign-in expired. Start again.");
    String identity = pending.getString("identity");
    Member member = null;
    for (Member candidate : members) if (candidate.provider.equals(provider) && candidate.identity.equals(identity)) member = candidate;
    if (pending.has("erasure")) {
      Session session = erasing.remove(pending.getString("erasure"));
      if (member == null || session == null || session.member != member) throw new Reply(403, "That account is not the one signed in.");
      session.verified = true;
      return obj("state", "verified");
    }
    if (member == null) {
      String token = token();
      registrations.put(token, obj("provider", provider, "identity", identity));
      return obj("state", "registration_required", "registration_token", token, provider.equals("google") ? "google_profile" : "profile", obj("name", pending.getString("name")));
    }
    switch (member.age) {
      case "blocked": return obj("state", "age_blocked");
      case "pending": request.signIn(member, "age_" + token()); return obj("state", "age_pending");
      default: request.signIn(member, token()); return obj("state", "authenticated");
    }
  }

  JSONObject register(Request request, String provider) throws Exception {
    JSONObject body = request.body;
    JSONObject registration = registrations.get(body.optString("registration_token"));
    if (registration == null || !registration.getString("provider").equals(provider)) throw new Reply(400, "This registration expired. Sign in again.");
    String handle = body.optString("handle");
    if (!handle.matches("[A-Za-z][A-Za-z0-9_]{2,23}")) throw new Reply(400, "Use 3–24 letters, numbers or underscores, starting with a letter.");
    if (find(handle) != null) throw new Reply(400, "That handle is taken.");
    if (!body.optBoolean("terms_accepted")) throw new Reply(400, "Accept the terms to create your account.");
    if (body.optString("turnstile_token").isEmpty()) throw new Reply(400, "Complete the human check.");
    registrations.remove(body.getString("registration_token"));
    request.signIn(member(handle, handle, provider, registration.getString("identity"), "ok"), token());
    return obj("state", "authenticated");
  }

  Member byId(String publicId) {
    for (Member member : members) if (member.publicId.equals(publicId)) return member;
    return null;
  }

  boolean blockedBetween(Member a, Member b) {
    return a.blocked.contains(b.publicId) || b.blocked.contains(a.publicId);
  }

  Channel channel(Member a, Member b) {
    for (Channel channel : channels.values()) if ((channel.a == a && channel.b == b) || (channel.a == b && channel.b == a)) return channel;
    Channel channel = new Channel(a, b);
    channels.put(channel.publicId, channel);
    return channel;
  }

  JSONObject inbox(Member me) throws Exception {
    List<Channel> mine = new ArrayList<>();
    for (Channel channel : channels.values())
      if ((channel.a == me || channel.b == me) && members.contains(channel.peer(me)) && !blockedBetween(channel.a, channel.b)) mine.add(channel);
    mine.sort((x, y) -> Long.compare(last(y), last(x)));
    JSONArray dms = new JSONArray();
    for (Channel channel : mine) {
      Member peer = channel.peer(me);
      JSONObject latest = channel.messages.isEmpty() ? null : channel.messages.lastEntry().getValue();
      long read = channel.read.getOrDefault(me, 0L);
      int unread = 0;
      for (JSONObject message : channel.messages.tailMap(read, false).values()) if (!author(message).equals(me.publicId)) unread++;
      dms.put(obj("public_id", channel.publicId, "peer", peer.json(), "preview", latest == null ? "" : latest.getString("body"),
          "preview_mine", latest != null && author(latest).equals(me.publicId), "preview_at", latest == null ? "" : latest.getString("created_at"),
          "unread_count", unread, "peer_read_id", channel.read.getOrDefault(peer, 0L)));
    }
    JSONArray blocked = new JSONArray();
    for (String id : me.blocked) { Member other = byId(id); if (other != null) blocked.put(obj("public_id", id, "handle", other.handle)); }
    return obj("member", obj("public_id", me.publicId, "handle", me.handle), "dms", dms, "blocked", blocked);
  }

  static long last(Channel channel) { return channel.messages.isEmpty() ? 0 : channel.messages.lastKey(); }

  static String author(JSONObject message) throws Exception { return message.getJSONObject("author").getString("public_id"); }

  List<JSONObject> newest(Channel channel, long before, int count) {
    List<JSONObject> rows = new ArrayList<>(channel.messages.headMap(before, false).values());
    return rows.subList(Math.max(0, rows.size() - count), rows.size());
  }

  /** The messages as the reader sees them, with read receipts; reading marks the channel read. */
  JSONObject history(Channel channel, Member reader, List<JSONObject> rows) throws Exception {
    JSONArray messages = new JSONArray();
    for (JSONObject message : rows) messages.put(view(message, reader));
    channel.read.put(reader, last(channel));
    JSONArray receipts = new JSONArray();
    long peerRead = channel.read.getOrDefault(channel.peer(reader), 0L);
    for (JSONObject message : channel.messages.headMap(peerRead, true).values())
      if (author(message).equals(reader.publicId)) receipts.put(obj("message_id", message.getLong("id")));
    return obj("messages", messages, "read_receipts", receipts);
  }

  JSONObject post(Channel channel, Member author, String body) throws Exception {
    if (body.isEmpty() || body.codePointCount(0, body.length()) > 2000) throw new Reply(400, "Messages need 1–2000 characters.");
    long id = nextMessage++;
    JSONArray links = new JSONArray();
    Matcher match = Pattern.compile("https?://[^\\s<>\"']+").matcher(body);
    while (match.find()) {
      String url = match.group(), file = URI.create(url.replace(" ", "%20")).getPath();
      String extension = file == null ? "" : file.replaceFirst("^.*\\.", "").toLowerCase(Locale.ROOT);
      String type = extension.matches("png|jpe?g|gif|webp") ? "image" : extension.matches("mp4|webm|mov|m4v") ? "video" : extension.matches("mp3|ogg|wav|m4a|flac") ? "audio" : "link";
      links.put(obj("url", url, "start", body.codePointCount(0, match.start()), "text", url, "type", type, "embed", ""));
    }
    JSONObject message = obj("id", id, "public_id", UUID.randomUUID().toString(), "body", body,
        "author", obj("public_id", author.publicId, "handle", author.handle), "created_at", Instant.now().toString(),
        "reactions", new JSONObject(), "links", links);
    channel.messages.put(id, message);
    channel.read.put(author, id);
    return view(message, author);
  }

  JSONObject message(Member me, String publicId) throws Exception {
    for (Channel channel : channels.values())
      if ((channel.a == me || channel.b == me) && !blockedBetween(channel.a, channel.b))
        for (JSONObject message : channel.messages.values()) if (message.getString("public_id").equals(publicId)) return message;
    throw new Reply(404, "That message was not found.");
  }

  /** Stored reactions are {value: {member public_id: true}}. */
  static void react(JSONObject message, String value, String member, boolean active) throws Exception {
    JSONObject stored = message.getJSONObject("reactions"), who = stored.optJSONObject(value);
    if (who == null) stored.put(value, who = new JSONObject());
    if (active) who.put(member, true); else who.remove(member);
  }

  /** A stored message as a reader sees it: reactions become [{value, total, mine}]. */
  static JSONObject view(JSONObject message, Member reader) throws Exception {
    JSONObject copy = new JSONObject(message.toString());
    JSONObject stored = message.getJSONObject("reactions");
    JSONArray reactions = new JSONArray();
    for (java.util.Iterator<String> values = stored.keys(); values.hasNext(); ) {
      String value = values.next();
      JSONObject who = stored.getJSONObject(value);
      if (who.length() > 0) reactions.put(obj("value", value, "total", who.length(), "mine", who.has(reader.publicId)));
    }
    return copy.put("reactions", reactions);
  }

  /** Fetches the linked page and reads its og: tags, else its title. */
  static JSONObject preview(String address) throws Exception {
    try {
      HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(5000);
      if (connection.getResponseCode() != 200) throw new IOException("status " + connection.getResponseCode());
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) { input.transferTo(page); }
      String html = page.toString(StandardCharsets.UTF_8);
      Matcher title = Pattern.compile("<title>([^<]*)</title>").matcher(html);
      JSONObject answer = obj("title", title.find() ? title.group(1) : "", "description", "", "image", "");
      Matcher meta = Pattern.compile("<meta property='og:(title|description|image)' content='([^']*)'>").matcher(html);
      while (meta.find()) answer.put(meta.group(1), meta.group(2));
      return answer;
    } catch (Exception error) {
      throw new Reply(502, "The link preview is unavailable.");
    }
  }
}
