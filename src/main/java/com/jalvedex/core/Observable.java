package com.jalvedex.core;

/**
 * Marker of objects others register listeners on.
 */
public interface Observable {
}
