// Stand-in for the host's IEventBus; EventBus is its implementation.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
  <T extends Event> void addListener(Consumer<T> listener);

  /** An object registers its @SubscribeEvent instance methods, a Class its static ones. */
  void register(Object target);

  /** Calls each listener whose parameter takes the event. */
  void post(Event event);
}
