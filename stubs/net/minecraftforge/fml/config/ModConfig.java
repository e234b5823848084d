// Stand-in for the host's ModConfig: a registered spec and the file it is loaded from.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, ForgeConfigSpec spec, String modId) {
  public enum Type { SERVER }

  public String fileName() {
    return modId + "-" + type.name().toLowerCase() + ".toml";
  }
}
