package com.jalvedex.core;

/**
 * The runtime under the name most callers use.
 */
public final class AppContext extends AppRuntime {
}
