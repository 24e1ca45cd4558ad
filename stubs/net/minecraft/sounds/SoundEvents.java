// Stand-in for Minecraft (the host, not served): the sounds used here.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING =
            new Holder<>(new SoundEvent(Identifier.parse("block.note_block.pling")));

    private SoundEvents() {
    }
}
