/*
 * Keeps one timestamped registration flag per player UUID in a concurrent map, so entries written
 * on one thread can be taken out on another. Each entry is removed on its first consume and counts
 * only within its two-minute lifetime.
 */
package com.dalvedex.floodpass;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short-lived ledger that remembers, keyed by the player's UUID, whether the
 * player's name was already registered with AuthMe when the pre-join bypass
 * armed AuthMe's auto-login.
 */
final class PreJoinBypassLedger {

    // Entries older than two minutes are treated as expired.
    private static final long TTL_MILLIS = 120_000L;

    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

    void record(UUID playerId, boolean wasRegistered) {
        // Expired entries are swept on every write, so players who never reach consume do not pile
        // up; a second record for the same UUID replaces the first and restarts its age.
        purgeExpired();
        entries.put(playerId, new Entry(wasRegistered, System.currentTimeMillis()));
    }

    /** Removes the pending entry for the player and returns it if still fresh, else null. */
    Entry consume(UUID playerId) {
        // Removal comes before the age check, so a stale entry is dropped as well, and a second
        // consume for the same player returns null.
        Entry entry = entries.remove(playerId);
        if (entry == null || entry.isExpired(System.currentTimeMillis())) {
            return null;
        }
        return entry;
    }

    void clear() {
        entries.clear();
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        entries.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
    }

    static final class Entry {

        private final boolean wasRegistered;
        private final long createdAt;

        Entry(boolean wasRegistered, long createdAt) {
            this.wasRegistered = wasRegistered;
            this.createdAt = createdAt;
        }

        boolean wasRegistered() {
            return wasRegistered;
        }

        boolean isExpired(long now) {
            // Strictly greater: an entry exactly 120000 ms old is still fresh, while one created
            // at 1000 is expired at 121001.
            return now - createdAt > TTL_MILLIS;
        }
    }
}
