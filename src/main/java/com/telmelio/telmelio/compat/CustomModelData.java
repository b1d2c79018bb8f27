package com.telmelio.telmelio.compat;

/** Shim for the CustomModelData item component. */
public record CustomModelData(int value) {}
