// Stand-in for Fabric API's key mapping registration: registered mappings take the game's key presses.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        // No check for a duplicate name here; Fabric API throws on one.
        KeyMapping.ALL.add(keyMapping);
        return keyMapping;
    }
}
