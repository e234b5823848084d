/*
 * Runs a two-way bridge between the game server and an external HTTP endpoint. Chat, join and
 * leave events are posted as JSON to the configured bot URL, with the shared token in a header. An
 * embedded HTTP server on the configured port accepts authenticated POSTs at /discord and hands
 * broadcast or command actions to the server thread. Settings and the server instance are cached
 * in volatile statics by onServerStarting, so both directions depend on it having run;
 * onServerStopping tears down the listener and its thread pool.
 */
package io.zalrerix.dispatch.event;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.zalrerix.dispatch.DispatchMod;
import io.zalrerix.dispatch.config.DispatchConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = DispatchMod.MOD_ID)
public class ServerEventHandling {

  /**
   * Copied from config at server start and read from event threads and HTTP worker threads, hence
   * volatile; before the first start they are null or 0.
   */
  private static volatile String bridgeToken;
  private static volatile String botUrl;
  private static volatile int    port;
  private static volatile MinecraftServer cachedServer;

  /**
   * A non-null server marks the bridge as running; keeping both here lets stop take and clear them
   * in one step.
   */
  private static final AtomicReference<HttpServer>      httpServerRef = new AtomicReference<>();
  private static final AtomicReference<ExecutorService> executorRef   = new AtomicReference<>();

  /**
   * One shared client serves every outbound post; sends are asynchronous so game events never wait
   * on the network.
   */
  private static final HttpClient httpClient = HttpClient.newHttpClient();
  private static final Gson       GSON       = new Gson();

  /**
   * Re-reads the settings on every server start, so config changes apply on the next start, but a
   * listener that is still bound keeps its old port.
   */
  @SubscribeEvent
  public static void onServerStarting(ServerStartingEvent event) {
    DispatchMod.LOGGER.info("Dispatch server is starting up!");

    bridgeToken = DispatchConfig.SERVER.token.get();
    port = DispatchConfig.SERVER.port.get();
    botUrl = DispatchConfig.SERVER.botUrl.get();
    cachedServer = event.getServer();
    DispatchMod.LOGGER.info("Starting HTTP bridge on port {}", port);
    startHttpServerSafely(port);
  }

  @SubscribeEvent
  public static void onServerStopping(ServerStoppingEvent event) {
    DispatchMod.LOGGER.info("Dispatch server is stopping!");
    stopHttpServerSafely();
  }

  /**
   * Each of the three event handlers forwards a type tag to sendToDiscord; join and leave send
   * fixed text in place of a message.
   */
  @SubscribeEvent
  public static void onServerChat(ServerChatEvent event) {
    sendToDiscord("chat", event.getMessage().getString(), event.getPlayer().m_7755_().getString());
  }

  @SubscribeEvent
  public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
    sendToDiscord("join", "joined the game", event.getEntity().m_7755_().getString());
  }

  @SubscribeEvent
  public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    sendToDiscord("leave", "left the game", event.getEntity().m_7755_().getString());
  }

  private static String clearPings(String message) {
    if (message == null)
      return "";

    return message.replace("@everyone", "@\u200beveryone")
                  .replace("@here", "@\u200bhere");
  }

  private static void sendToDiscord(String type, String content, String playerName) {

    if (botUrl == null || botUrl.isEmpty()) {
        return;
    }

    JsonObject payload = new JsonObject();
    payload.addProperty("type", type);
    payload.addProperty("content", clearPings(content));
    payload.addProperty("player", playerName);
    // playerCount is 0 while no server has been cached.
    payload.addProperty("playerCount", cachedServer != null ? cachedServer.m_6846_().m_11309_() : 0);

    String json = GSON.toJson(payload);

    // A malformed botUrl makes URI.create throw here, inside the calling event handler, before any
    // request is sent.
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(botUrl))
        .header("Content-Type", "application/json; charset=utf-8")
        .header("X-Bridge-Token", bridgeToken)
        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
        .build();

    // Only 200 and 204 count as success. Other statuses are logged as warnings and transport
    // failures as errors, so neither reaches the game thread.
    httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
        .thenAccept(response -> {
            if (response.statusCode() != 200 && response.statusCode() != 204) {
                DispatchMod.LOGGER.warn("Failed to send event to Discord: HTTP {}", response.statusCode());
            }
        })
        .exceptionally(e -> {
            DispatchMod.LOGGER.error("Error sending event to Discord: {}", e.getMessage());
            return null;
        });
  }

  /**
   * Synchronized together with stop so the two never interleave; a call while a listener exists
   * does nothing.
   */
  private static synchronized void startHttpServerSafely(int bindPort) {
    if (httpServerRef.get() != null) {
      DispatchMod.LOGGER.info("HTTP bridge already running: skipping start.");
      return;
    }

    HttpServer server;
    try {
      // Binds on all interfaces; a backlog of 0 lets the system pick its default queue length.
      server = HttpServer.create(new InetSocketAddress(bindPort), 0);
    } catch (IOException e) {
      DispatchMod.LOGGER.error("Failed to bind to port {}: {}", bindPort, e.getMessage());
      return;
    }

    ExecutorService exec = Executors.newCachedThreadPool();
    server.setExecutor(exec);

    server.createContext("/discord", new DiscordHandler());

    // The references are stored only after start, so a failed bind leaves both empty and a later
    // start can try again.
    server.start();
    httpServerRef.set(server);
    executorRef.set(exec);

    DispatchMod.LOGGER.info("HTTP bridge started on port {}", bindPort);
  }

  private static synchronized void stopHttpServerSafely() {
    // getAndSet clears the references first, so a second stop finds nulls and does nothing.
    HttpServer srv   = httpServerRef.getAndSet(null);
    ExecutorService exec = executorRef.getAndSet(null);

    if (srv != null) {
      // stop(0) closes without waiting for exchanges in progress; shutdownNow then interrupts any
      // worker still running.
      try { srv.stop(0); } catch (Exception e) { DispatchMod.LOGGER.error("Error stopping HTTP server: {}", e.getMessage()); }
    }

    if (exec != null) {
      try { exec.shutdownNow(); } catch (Exception ignored) {}
    }
  }

  /**
   * Handles each request in order: method check, token check, a size-capped body read, parsing
   * into a flat string map, then queueing the action on the server thread.
   */
  private static final class DiscordHandler implements HttpHandler {

    /**
     * 16 KiB; bodies larger than this get 413.
     */
    private static final int MAX_BODY_BYTES = 16 * 1024;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
      try {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
          sendPlain(exchange, 405, "Method Not Allowed");
          return;
        }

        String tokenHeader = exchange.getRequestHeaders().getFirst("X-Bridge-Token");
        String expectedToken = bridgeToken;
        // Requests are refused while no token is configured; MessageDigest.isEqual compares the
        // bytes in time that does not depend on where they first differ.
        if (tokenHeader == null || expectedToken == null || expectedToken.isEmpty()
            || !MessageDigest.isEqual(tokenHeader.getBytes(StandardCharsets.UTF_8),
                                      expectedToken.getBytes(StandardCharsets.UTF_8))) {
          sendPlain(exchange, 401, "Unauthorized");
          return;
        }

        byte[] bodyBytes = readRequestBody(exchange.getRequestBody(), MAX_BODY_BYTES);
        if (bodyBytes == null) {
          sendPlain(exchange, 413, "Request Too Large");
          return;
        }

        String body = new String(bodyBytes, StandardCharsets.UTF_8).trim();

        Map<String, String> params = parseBody(exchange, body);

        // Missing keys become ""; only action is required, and an empty message is passed on as
        // is.
        String action  = params.getOrDefault("action", "").trim();
        String message = params.getOrDefault("message", "").trim();

        if (action.isEmpty()) {
          sendPlain(exchange, 400, "Missing action");
          return;
        }

        MinecraftServer server = cachedServer;
        if (server == null) {
          sendPlain(exchange, 500, "Minecraft server not available");
          return;
        }

        // Game state is touched only on the server thread. The 200 below does not wait for the
        // queued work, so "accepted" means queued, not succeeded, and action errors only reach the
        // log.
        server.execute(() -> {
          try {
            handleActionOnServer(server, action, message);
          } catch (Exception e) {
            DispatchMod.LOGGER.error("Error executing action '{}': {}", action, e.getMessage());
          }
        });

        sendJson(exchange, 200, "{\"status\":\"accepted\"}");

      } finally {
        // Closing in finally ends every exchange, including the early error replies.
        try { exchange.close(); } catch (Exception ignored) {}
      }
    }

    /**
     * Only a form-urlencoded Content-Type selects form parsing; anything else, including a missing
     * header, is parsed as JSON.
     */
    private Map<String, String> parseBody(HttpExchange exchange, String body) {
      String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      boolean isForm = contentType != null
          && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded");

      if (isForm) {
        return parseForm(body);
      } else {
        return parseJson(body);
      }
    }

    private void handleActionOnServer(MinecraftServer server, String action, String message) {
      DispatchMod.LOGGER.info("Received action='{}' message='{}'", action, message);

      // Action names match case-insensitively; unknown names are logged and dropped.
      switch (action.toLowerCase()) {
        case "broadcast" -> handleBroadcast(server, message);
        case "run_command" -> handleRunCommand(server, message);
        default -> DispatchMod.LOGGER.warn("Unknown action: '{}' (message='{}')", action, message);
      }
    }

    private void handleBroadcast(MinecraftServer server, String message) {
      // Parse sender= if present
      String sender = "Discord";
      // "sender=Ops; hi" gives sender "Ops" and message "hi"; text before "sender=" stays in the
      // message. Without a ';' after it, the whole text stays the message and the sender stays
      // "Discord".
      int senderIdx = message.indexOf("sender=");
      if (senderIdx != -1) {
          int endIdx = message.indexOf(';', senderIdx);
          if (endIdx != -1) {
              // 7 is the length of "sender=".
              sender = message.substring(senderIdx + 7, endIdx).trim();
              message = (message.substring(0, senderIdx) + message.substring(endIdx + 1).trim()).trim();
          }
      }

      Component chatMessage = Component.m_237113_("[Discord] ")
              .m_130940_(ChatFormatting.BLUE)
              .m_7220_(Component.m_237113_("<%s> %s".formatted(sender, message))
              .m_130940_(ChatFormatting.WHITE));

      server.m_6846_().m_240416_(chatMessage, false);
    }

    private void handleRunCommand(MinecraftServer server, String message) {
      try {
        // The message is passed as the full command text; failures are only logged, because the
        // HTTP reply has already been sent by then.
        server.m_129892_().m_230957_(server.m_129893_(), message);
      }
      catch (Exception ex) {
        DispatchMod.LOGGER.error("Failed to run command '{}': {}", message, ex.getMessage());
      }
    }

    private Map<String, String> parseForm(String body) {
    Map<String, String> out = new HashMap<>();
      // Pairs without '=' or with an empty key are skipped; for duplicate keys the last one wins.
      // A malformed escape such as a lone '%' yields an empty map, which ends in "Missing action".
      try {
        for (String pair : body.split("&")) {
          int idx = pair.indexOf('=');
          if (idx > 0) {
            String k = URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8);
            String v = URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8);
            out.put(k, v);
          }
        }
      } catch (IllegalArgumentException e) {
        DispatchMod.LOGGER.warn("Could not parse request body as form: {}", e.getMessage());
        out.clear();
      }
      return out;
    }

    private Map<String, String> parseJson(String body) {
      Map<String, String> out = new HashMap<>();
      // An empty body yields an empty map, which ends in 400 "Missing action".
      if (body == null || body.isEmpty()) return out;

      try {
        // A valid non-object such as an array makes getAsJsonObject throw IllegalStateException,
        // which is caught below and leaves the map empty.
        JsonObject obj = JsonParser.parseString(body).getAsJsonObject();

        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
          // Nested objects, arrays and JSON null are dropped; numbers and booleans keep their
          // string form, so {"action":"broadcast","n":5} gives n = "5".
          if (entry.getValue().isJsonPrimitive()) {
            out.put(entry.getKey(), entry.getValue().getAsString());
          }
        }
      } catch (JsonSyntaxException | IllegalStateException e) {
        DispatchMod.LOGGER.warn("Could not parse request body as JSON: {}", e.getMessage());
      }

      return out;
    }

    private byte[] readRequestBody(InputStream in, int max) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int total = 0;
      int read;

      while ((read = in.read(buffer)) != -1) {
        total += read;

        // The check comes before the write, so at most max bytes are buffered: a body of exactly
        // 16384 bytes passes and one of 16385 returns null.
        if (total > max) {
          return null;
        }

        baos.write(buffer, 0, read);
      }

      return baos.toByteArray();
    }

    private void sendPlain(HttpExchange ex, int status, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

      ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      // Passing the exact byte length makes a fixed-length response; the body written next must be
      // exactly that many bytes.
      ex.sendResponseHeaders(status, bytes.length);

      ex.getResponseBody().write(bytes);
    }

    private void sendJson(HttpExchange ex, int status, String json) throws IOException {
      byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

      ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      // Same fixed-length pattern as sendPlain, with a JSON content type.
      ex.sendResponseHeaders(status, bytes.length);

      ex.getResponseBody().write(bytes);
    }
  }
}
