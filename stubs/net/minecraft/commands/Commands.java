// Stand-in for the host's Commands. It has no command set: it prints the command it is handed.
package net.minecraft.commands;

public class Commands {
  /** Runs a console command; a leading '/' is dropped. */
  public void m_230957_(CommandSourceStack source, String command) {
    System.out.println("Command: " + (command.startsWith("/") ? command.substring(1) : command));
  }
}
