/*
 * End-to-end tests that start the server built by Main with the dispatch mod loaded, then check
 * its HTTP bridge at /discord and the events it posts to a bot URL. Each test calls start first,
 * which picks a free loopback port, writes a server config file with that port, a token and a bot
 * URL, and starts the server. Requests then go through send, and player activity goes through
 * console. Bot-bound events are caught by a small JDK HttpServer that records each POST's token
 * header and body. console stops the server and clears the field, so the AfterEach hook only stops
 * a server a test left running.
 */
package io.zalrerix.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.zalrerix.dispatch.event.ServerEventHandling;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DispatchTest {
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * A new directory for each test, so every test writes and loads its own config file.
   */
  @TempDir Path dir;
  /**
   * Set by start, and read by send to build the request URI.
   */
  private int port;
  /**
   * Null whenever no server is running: console clears it and stop checks it.
   */
  private MinecraftServer server;

  @BeforeAll
  static void loadMods() throws Exception {
    // Mods are constructed once for the whole class; the configs they register are loaded again by
    // every start, from the file written just before it.
    Main.loadMods(DispatchMod.class.getName(), ServerEventHandling.class.getName());
  }

  private void start(String token, String botUrl) throws Exception {
    // Port 0 binds any free loopback port; the socket is closed at once so the bridge can bind
    // that port itself.
    try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    // Must match the name ModConfig.fileName builds, modId + "-server.toml", under the
    // world/serverconfig folder that Main.start loads from.
    Path file = dir.resolve("world/serverconfig/dispatch-server.toml");
    Files.createDirectories(file.getParent());
    // For example, port 54321 with token "s3cret" and botUrl "" writes port = 54321, token =
    // "s3cret" and botUrl = "" under [general].
    Files.writeString(file, "[general]\nport = %d\ntoken = \"%s\"\nbotUrl = \"%s\"\n".formatted(port, token, botUrl));
    server = Main.start(dir);
  }

  /** Runs the console lines, then stops the server. */
  private void console(String lines) throws Exception {
    // Main.console reads to the end of input, posts ServerStoppingEvent and waits for the server
    // thread, so the server is gone once this returns.
    Main.console(server, new BufferedReader(new StringReader(lines)));
    server = null;
  }

  @AfterEach
  void stop() throws Exception {
    // An empty input only stops the server.
    if (server != null) console("");
  }

  /**
   * A null token or contentType leaves that header out; the 401 and default-content-type cases
   * rely on this.
   */
  private HttpResponse<String> send(String method, String token, String contentType, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/discord"))
        .method(method, HttpRequest.BodyPublishers.ofString(body));
    if (token != null) request.header("X-Bridge-Token", token);
    if (contentType != null) request.header("Content-Type", contentType);
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void configuredTokenAndPortAreTheOnesTheBridgeChecks() throws Exception {
    start("s3cret", "");
    assertEquals(200, send("POST", "s3cret", null, "{\"action\":\"noop\"}").statusCode());
    // Same body, only the header differs: a wrong token is refused with 401.
    assertEquals(401, send("POST", "other", null, "{\"action\":\"noop\"}").statusCode());
  }

  @Test
  void bridgeStartsAndStopsWithTheServer() throws Exception {
    start("s3cret", "");
    // A 405 shows the bridge listens on the configured port, without running any action.
    assertEquals(405, send("GET", "s3cret", null, "").statusCode());
    console("");
    // Once the server has stopped, the port refuses connections, so the bridge closed with it.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    // start picks a new port, so the restart check does not depend on getting the old one back.
    start("s3cret", "");
    assertEquals(405, send("GET", "s3cret", null, "").statusCode());
  }

  @Test
  void chatJoinAndLeaveArePostedToTheBot() throws Exception {
    // Room for exactly the three expected events.
    BlockingQueue<String> received = new ArrayBlockingQueue<>(3);
    HttpServer bot = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    bot.createContext("/events", exchange -> {
      received.add(exchange.getRequestHeaders().getFirst("X-Bridge-Token") + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Length -1 sends a 204 with no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    bot.start();
    try {
      start("s3cret", "http://127.0.0.1:" + bot.getAddress().getPort() + "/events");
      // Each line runs on the server thread in order: Bob joins, chats, then leaves.
      console("join Bob\nchat Bob hi @everyone and @here\nleave Bob");
      Map<String, JsonObject> byType = new HashMap<>();
      // Events may arrive in any order, so they are keyed by type; poll gives null after 10
      // seconds, and the split then fails the test.
      for (int i = 0; i < 3; i++) {
        // Each record is the token, a space, then the JSON; the limit of 2 keeps any spaces inside
        // the JSON.
        String[] tokenAndJson = received.poll(10, TimeUnit.SECONDS).split(" ", 2);
        assertEquals("s3cret", tokenAndJson[0]);
        JsonObject event = JsonParser.parseString(tokenAndJson[1]).getAsJsonObject();
        byType.put(event.get("type").getAsString(), event);
      }
      // Gson's lenient parsing accepts the unquoted keys and single quotes, and JsonObject
      // equality ignores key order. playerCount is 1 on leave too, because Main posts the logout
      // before removing the player.
      assertEquals(JsonParser.parseString("{type:'join',content:'joined the game',player:'Bob',playerCount:1}"), byType.get("join"));
      // Both @everyone and @here must come back with a zero-width space after the @.
      assertEquals(JsonParser.parseString("{type:'chat',content:'hi @\u200beveryone and @\u200bhere',player:'Bob',playerCount:1}"), byType.get("chat"));
      assertEquals(JsonParser.parseString("{type:'leave',content:'left the game',player:'Bob',playerCount:1}"), byType.get("leave"));
    } finally {
      bot.stop(0);
    }
  }

  @Test
  void broadcastAndRunCommandReachTheServer() throws Exception {
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    PrintStream original = System.out;
    // The server classes print broadcast messages and commands to System.out, so capturing it
    // shows what reached the server.
    System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
    try {
      start("s3cret", "");
      // The message "sender=Ops; hi" is expected to show on the console as "[Discord] <Ops> hi".
      HttpResponse<String> json = send("POST", "s3cret", "application/json", "{\"action\":\"broadcast\",\"message\":\"sender=Ops; hi\"}");
      assertEquals(200, json.statusCode());
      assertEquals("{\"status\":\"accepted\"}", json.body());
      // Form decoding turns %2F into / and + into a space, giving "/say hello"; Commands drops the
      // slash and prints "Command: say hello".
      String form = "action=run_command&message=%2Fsay+hello";
      assertEquals(200, send("POST", "s3cret", "application/x-www-form-urlencoded", form).statusCode());
      // Stopping waits for the server thread, so every queued task has printed before System.out
      // is restored.
      console("");
    } finally {
      System.setOut(original);
    }
    // Both lines must appear next to each other, so the broadcast ran before the command.
    assertTrue(console.toString(StandardCharsets.UTF_8).contains("[Discord] <Ops> hi\nCommand: say hello\n"), console.toString());
  }

  @Test
  void requestsAreRefusedWithTheirErrorAnswers() throws Exception {
    start("s3cret", "");
    assertEquals(405, send("GET", "s3cret", null, "").statusCode());
    assertEquals(401, send("POST", null, null, "{\"action\":\"noop\"}").statusCode());
    // The noop JSON is 17 characters, so padded is exactly 16 * 1024 = 16384 bytes and is
    // accepted; one byte more gives 413.
    String padded = "{\"action\":\"noop\"}" + " ".repeat(16 * 1024 - 17);
    assertEquals(200, send("POST", "s3cret", null, padded).statusCode());
    assertEquals(413, send("POST", "s3cret", null, padded + " ").statusCode());
    // A body with no action, and a JSON array instead of an object, are both refused with 400.
    assertEquals(400, send("POST", "s3cret", null, "{\"message\":\"hi\"}").statusCode());
    assertEquals(400, send("POST", "s3cret", null, "[\"broadcast\"]").statusCode());
  }

  @Test
  void anEmptyConfiguredTokenRefusesEveryRequest() throws Exception {
    // An empty configured token refuses even a request whose header is also empty.
    start("", "");
    assertEquals(401, send("POST", "", null, "{\"action\":\"noop\"}").statusCode());
  }
}
