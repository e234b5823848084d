// Stand-in for the host's MinecraftServer: one server thread, its players and its commands.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
  final ExecutorService thread = Executors.newSingleThreadExecutor();
  private final PlayerList playerList = new PlayerList();
  private final Commands commands = new Commands();

  /** Runs the task on the server thread. */
  public void execute(Runnable task) {
    thread.execute(task);
  }

  public PlayerList m_6846_() {
    return playerList;
  }

  public Commands m_129892_() {
    return commands;
  }

  /** The server's own command source. */
  public CommandSourceStack m_129893_() {
    return new CommandSourceStack();
  }
}
