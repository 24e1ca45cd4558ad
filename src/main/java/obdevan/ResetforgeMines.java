/*
 * Connects the mod to Fabric when it loads. It registers the /mine commands, sends every block use
 * through the selection tool, initialises MineManager as each server starts, and calls MineManager
 * once at the end of every server tick.
 */
package obdevan;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entrypoint: joins the /mine command, the selection tool and the server lifecycle.
 */
public class ResetforgeMines implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("resetforge_mines");

    @Override
    public void onInitialize() {
        MineCommands.register();
        UseBlockCallback.EVENT.register(MineSelectionTool::useBlock);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> MineManager.initialize());
        ServerTickEvents.END_SERVER_TICK.register(MineManager::tick);
    }
}
