// Stand-in for the host's PlayerList: the players online.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
  /** By name; changed only on the server thread. */
  public final Map<String, ServerPlayer> players = new HashMap<>();

  /** The number of players online. */
  public int m_11309_() {
    return players.size();
  }

  /** Shows a system message to every player: here, on the server console. */
  public void m_240416_(Component message, boolean overlay) {
    System.out.println(message.getString());
  }
}
