// Stand-in for the host's Player.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

public class Player {
  private final String name;

  public Player(String name) {
    this.name = name;
  }

  /** The player's name. */
  public Component m_7755_() {
    return Component.m_237113_(name);
  }
}
