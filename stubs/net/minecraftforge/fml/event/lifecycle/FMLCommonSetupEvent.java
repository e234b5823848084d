// Stand-in for the host's FMLCommonSetupEvent, posted on each mod's bus once it is constructed.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
