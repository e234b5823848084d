// Stand-in for the host's Mod annotation: marks the mod's main class, which the host constructs.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
  String value();

  /** A class the host registers on MinecraftForge.EVENT_BUS. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface EventBusSubscriber {
    /**
     * Required here; Forge's defaults to empty and adds bus.
     */
    String modid();
  }
}
