// Stand-in for the host's Component: a piece of chat text.
package net.minecraft.network.chat;

public interface Component {
  String getString();

  /** A literal text. */
  static MutableComponent m_237113_(String text) {
    return new MutableComponent(text);
  }
}
