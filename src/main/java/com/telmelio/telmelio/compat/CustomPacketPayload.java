/*
 * Lets each payload report a Type pairing its channel id with its Java class.
 */
package com.telmelio.telmelio.compat;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<P extends CustomPacketPayload>(ResourceLocation id, Class<P> javaType) {}
}
