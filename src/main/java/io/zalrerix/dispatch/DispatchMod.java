/*
 * Entry point the mod loader constructs. It registers the server-side config spec, adds an empty
 * common-setup listener on the mod bus, and registers the instance on the global Forge bus, which
 * holds no subscriber methods of its own.
 */
package io.zalrerix.dispatch;

import com.mojang.logging.LogUtils;

import io.zalrerix.dispatch.config.DispatchConfig;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(DispatchMod.MOD_ID)
public class DispatchMod {
  public static final String MOD_ID = "dispatch";
  public static final Logger LOGGER = LogUtils.getLogger();

  public DispatchMod(FMLJavaModLoadingContext context) {
    final IEventBus modEventBus = context.getModEventBus();

    // As a SERVER config it is loaded with the running server, so its values are read in the
    // server-starting handler and not during construction.
    ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, DispatchConfig.SERVER_SPEC);

    modEventBus.addListener(this::commonSetup);

    MinecraftForge.EVENT_BUS.register(this);
  }

  /**
   * Delegates to the context-taking constructor with the loader's current context, so both paths
   * register the same things.
   */
  public DispatchMod() {
    this(FMLJavaModLoadingContext.get());
  }

  private void commonSetup(final FMLCommonSetupEvent event) {
  }
}
