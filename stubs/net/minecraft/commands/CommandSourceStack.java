// Stand-in for the host's CommandSourceStack: who runs a command.
package net.minecraft.commands;

/**
 * Empty here; the game's carries position, level, entity and permission level.
 */
public class CommandSourceStack {
}
