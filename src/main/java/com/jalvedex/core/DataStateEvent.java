package com.jalvedex.core;

/**
 * Marker of what a DataStateListener is told about (the changed DataSource).
 */
public interface DataStateEvent {
}
