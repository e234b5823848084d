// Stand-in for the host's Event: the base of every event.
package net.minecraftforge.eventbus.api;

/**
 * Empty here; Forge's Event also has cancellation and a result.
 */
public class Event {
}
