/*
 * Orders the cache strategies by rank so that one strategy can test whether another is at least as
 * durable.
 */
package com.quadarix.mapssdk;

/** Where tiles are cached: rank orders them, PERSISTENT keeps them across sessions. */
enum TileCacheStrategy {
    TEMPORARY(0), PERSISTENT(1);

    final int rank;

    TileCacheStrategy(int rank) {
        this.rank = rank;
    }

    final boolean matches(TileCacheStrategy other) {
        // true when other is at least as durable: TEMPORARY.matches(PERSISTENT) is true,
        // PERSISTENT.matches(TEMPORARY) is false, and null never matches.
        return other != null && other.rank >= rank;
    }
}
