package com.telmelio.telmelio.compat;

/**
 * Names a data-component key; Components maps each name onto the item's NBT storage.
 */
public record ComponentKey<T>(String name) {}
