/*
 * Builds the Forge config spec for the bridge's server settings and exposes two views of it: the
 * spec, used for registration, and the typed value holders, read at server start.
 */
package io.zalrerix.dispatch.config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class DispatchConfig {
  public static final DispatchConfig.Server SERVER;
  public static final ForgeConfigSpec SERVER_SPEC;

  static {
    // configure runs the Server constructor against one fresh builder, so SERVER and SERVER_SPEC
    // describe the same entries.
    final Pair<Server, ForgeConfigSpec> specPair = new ForgeConfigSpec.Builder().configure(DispatchConfig.Server::new);
    SERVER_SPEC = specPair.getRight();
    SERVER = specPair.getLeft();
  }

  public static class Server {
    public final ForgeConfigSpec.IntValue port;
    public final ForgeConfigSpec.ConfigValue<String> token;
    public final ForgeConfigSpec.ConfigValue<String> botUrl;

    public Server(final ForgeConfigSpec.Builder builder) {
      // push and pop must stay paired; all three entries sit in the general section.
      builder.push("general");
      this.port = builder.comment("The port for the dispatch server")
          .defineInRange("port", 8081, 1024, 65535);
      // With the empty defaults, inbound requests are refused with 401 and outbound events are not
      // sent until token and botUrl are set.
      this.token = builder.comment("The authentication token")
          .define("token", "");
      this.botUrl = builder.comment("The URL of the Discord bot/webhook to send events to")
          .define("botUrl", "");
      builder.pop();
    }
  }
}
