package com.telmelio.telmelio.compat;

/**
 * Names the RegisterPayloadHandlersEvent shape. Payloads are registered against
 * ForgePackets.CHANNEL, where call order is discriminator order, so both sides must
 * register identically.
 */
public final class RegisterPayloadHandlersEvent {
    /**
     * The version argument is ignored; the channel's own protocol string does the version check.
     */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
