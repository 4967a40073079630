package com.jalvedex.core;

/** Another name of Navigator. */
public final class LinkOpener extends Navigator {
}
