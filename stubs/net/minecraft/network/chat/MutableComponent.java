// Stand-in for the host's MutableComponent. The console has no colours, so styles are not kept.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
  private String text;

  MutableComponent(String text) {
    this.text = text;
  }

  /** Styled with a colour. */
  public MutableComponent m_130940_(ChatFormatting format) {
    return this;
  }

  /** Appends another component. */
  public MutableComponent m_7220_(Component sibling) {
    text += sibling.getString();
    return this;
  }

  @Override
  public String getString() {
    return text;
  }
}
