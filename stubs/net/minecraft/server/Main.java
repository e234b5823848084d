// Stand-in for the host's dedicated server: loads the mods named as arguments and their server
// configs, posts the server and player events, and reads the console.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class Main {
  public static void main(String[] args) throws Exception {
    loadMods(args);
    console(start(Path.of(".")), new BufferedReader(new InputStreamReader(System.in)));
  }

  /** Constructs each @Mod class and registers each @Mod.EventBusSubscriber class: once a process. */
  public static void loadMods(String... classNames) throws ReflectiveOperationException {
    for (String name : classNames) {
      final Class<?> type = Class.forName(name);
      final Mod mod = type.getAnnotation(Mod.class);
      if (mod != null) {
        ModLoadingContext.get().activeModId = mod.value();
        final FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        type.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        context.getModEventBus().post(new FMLCommonSetupEvent());
      }
      if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
        MinecraftForge.EVENT_BUS.register(type);
      }
    }
  }

  /** Loads the server configs under dir/world/serverconfig, then posts ServerStartingEvent. */
  public static MinecraftServer start(Path dir) {
    for (ModConfig config : ModLoadingContext.get().configs) {
      config.spec().load(dir.resolve("world/serverconfig").resolve(config.fileName()));
    }
    final MinecraftServer server = new MinecraftServer();
    CompletableFuture.runAsync(() -> MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server)), server::execute).join();
    return server;
  }

  /** Runs each line on the server thread until "stop" or the end of input, then stops the server. */
  public static void console(MinecraftServer server, BufferedReader in) throws IOException, InterruptedException {
    for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
      final String[] words = line.split(" ", 3);
      final String command = line;
      server.execute(() -> run(server, words, command));
    }
    server.execute(() -> MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
    server.thread.shutdown();
    server.thread.awaitTermination(1, TimeUnit.MINUTES);
  }

  /** join NAME, chat NAME TEXT, leave NAME; any other line is a console command. */
  private static void run(MinecraftServer server, String[] words, String line) {
    final Map<String, ServerPlayer> players = server.m_6846_().players;
    switch (words[0]) {
      case "join" -> {
        players.put(words[1], new ServerPlayer(words[1]));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(players.get(words[1])));
      }
      case "chat" -> MinecraftForge.EVENT_BUS.post(new ServerChatEvent(new ServerPlayer(words[1]), Component.m_237113_(words[2])));
      case "leave" -> {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(new ServerPlayer(words[1])));
        players.remove(words[1]);
      }
      default -> server.m_129892_().m_230957_(server.m_129893_(), line);
    }
  }
}
