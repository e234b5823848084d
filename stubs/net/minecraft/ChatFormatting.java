// Stand-in for the host's ChatFormatting: the colours the mod names.
package net.minecraft;

/**
 * Only two values; the game's enum has every colour and style.
 */
public enum ChatFormatting { BLUE, WHITE }
