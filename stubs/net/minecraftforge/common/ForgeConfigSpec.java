// Stand-in for the host's ForgeConfigSpec: a spec built once, whose values the host loads from a
// TOML file with night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

public class ForgeConfigSpec {
  private static final Logger LOGGER = LogUtils.getLogger();
  private final List<ConfigValue<?>> values;

  private ForgeConfigSpec(List<ConfigValue<?>> values) {
    this.values = values;
  }

  /**
   * Host side: a value that is missing, of the wrong type or out of range is set back to its
   * default, and the file is written back with every value and its comment.
   */
  public void load(Path file) {
    file.getParent().toFile().mkdirs();
    try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
      config.load();
      for (ConfigValue<?> value : values) {
        Object loaded = config.get(value.path);
        if (!value.accepts(loaded)) {
          LOGGER.warn("Config {} has {} for {}: set to {}", file, loaded, value.path, value.def);
          config.set(value.path, loaded = value.def);
        }
        config.setComment(value.path, value.comment);
        value.value = loaded;
      }
      config.save();
    }
  }

  public static class Builder {
    private final List<String> path = new ArrayList<>();
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private String comment;

    public Builder push(String name) {
      path.add(name);
      return this;
    }

    /**
     * An empty path throws IndexOutOfBoundsException in this stub, whereas Forge checks the count
     * first and throws IllegalArgumentException.
     */
    public Builder pop() {
      path.remove(path.size() - 1);
      return this;
    }

    public Builder comment(String comment) {
      this.comment = comment;
      return this;
    }

    public <T> ConfigValue<T> define(String name, T def) {
      return add(name, new ConfigValue<>(def));
    }

    public IntValue defineInRange(String name, int def, int min, int max) {
      return add(name, new IntValue(def, min, max));
    }

    private <V extends ConfigValue<?>> V add(String name, V value) {
      value.path = new ArrayList<>(path);
      value.path.add(name);
      value.comment = comment;
      comment = null;
      values.add(value);
      return value;
    }

    public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
      return Pair.of(consumer.apply(this), new ForgeConfigSpec(values));
    }
  }

  public static class ConfigValue<T> {
    private final T def;
    List<String> path;
    String comment;
    private volatile Object value;

    ConfigValue(T def) {
      this.def = def;
    }

    boolean accepts(Object loaded) {
      return def.getClass().isInstance(loaded);
    }

    /**
     * Before load this stub returns null, unlike Forge, which throws IllegalStateException while
     * the config is not loaded.
     */
    @SuppressWarnings("unchecked")
    public T get() {
      return (T) value;
    }
  }

  public static class IntValue extends ConfigValue<Integer> {
    private final int min;
    private final int max;

    IntValue(int def, int min, int max) {
      super(def);
      this.min = min;
      this.max = max;
    }

    @Override
    boolean accepts(Object loaded) {
      return super.accepts(loaded) && (Integer) loaded >= min && (Integer) loaded <= max;
    }
  }
}
