package com.jalvedex.social;

/**
 * The social network region the game runs in.
 */
public enum PPYSNSRegion {
    GLOBAL(0),
    CHINA(1);

    public final int region;

    PPYSNSRegion(int region) {
        this.region = region;
    }
}
