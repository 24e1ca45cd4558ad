// Stand-in for Minecraft (the host, not served): the overworld's data, holding the world spawn.
package net.minecraft.world.level.storage;

public class PrimaryLevelData implements WorldData, LevelData {
    private final RespawnData respawnData;

    public PrimaryLevelData(RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    public RespawnData getRespawnData() {
        return respawnData;
    }
}
