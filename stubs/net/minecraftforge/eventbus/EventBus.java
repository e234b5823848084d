// Stand-in for the host's event bus implementation.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
  private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

  /**
   * A lambda's event type is erased, so such a listener is handed every event of its bus: the
   * stand-in host posts only FMLCommonSetupEvent on a mod bus.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends Event> void addListener(Consumer<T> listener) {
    listeners.add((Consumer<Event>) listener);
  }

  @Override
  public void register(Object target) {
    final boolean isClass = target instanceof Class<?>;
    final Object instance = isClass ? null : target;
    for (Method method : (isClass ? (Class<?>) target : target.getClass()).getMethods()) {
      if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) == isClass) {
        final Class<?> type = method.getParameterTypes()[0];
        listeners.add(event -> {
          if (type.isInstance(event)) {
            try {
              method.invoke(instance, event);
            } catch (ReflectiveOperationException e) {
              throw new IllegalStateException("Listener " + method + " failed", e);
            }
          }
        });
      }
    }
  }

  @Override
  public void post(Event event) {
    // Runs every listener in the order it was added and returns nothing; Forge orders listeners by
    // priority and returns whether the event was cancelled.
    listeners.forEach(listener -> listener.accept(event));
  }
}
