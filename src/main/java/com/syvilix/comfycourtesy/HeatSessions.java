package com.syvilix.comfycourtesy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Who is currently warming themselves at heat, and for how many seconds.
 *
 * <p>Warmth only builds up while a player is counted as heated, and a session ends
 * once they have gone unheated for longer than the grace period. Kept free of Bukkit
 * types.</p>
 */
final class HeatSessions {

    /** How many passes a player may go unheated before their session ends. */
    static final int GRACE_SECONDS = 3;

    /** What a pass found. */
    interface Callbacks {

        /** Someone began warming themselves right now. */
        void started(UUID id);

        /** Someone stopped, having been warm for this many seconds. */
        void ended(UUID id, int seconds);
    }

    private static final class Session {
        int seconds;
        long lastSeen;
    }

    private final Map<UUID, Session> sessions = new HashMap<>();

    private long clock;

    /**
     * One second has passed.
     *
     * @param heated     who is warm right now
     * @param capSeconds the most that can ever be held
     * @param callbacks  told about sessions that start or end
     */
    void tick(Collection<UUID> heated, int capSeconds, Callbacks callbacks) {
        clock++;

        for (UUID id : heated) {
            Session s = sessions.get(id);
            if (s == null) {
                s = new Session();
                sessions.put(id, s);
                // started fires before the first second is added, so a new session holds 1 after
                // this pass.
                callbacks.started(id);
            }
            // A lowered cap clamps an existing session down on its next pass. An id listed twice
            // in heated gains two seconds.
            s.seconds = Math.min(capSeconds, s.seconds + 1);
            s.lastSeen = clock;
        }

        // The iterator allows removal while walking the map.
        Iterator<Map.Entry<UUID, Session>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> entry = it.next();
            // This is strict and counted in passes, not wall time. Someone last seen at pass 10
            // survives passes 11 to 13 and is ended at pass 14.
            if (clock - entry.getValue().lastSeen > GRACE_SECONDS) {
                it.remove();
                // ended fires after removal, so inSession is already false inside the callback.
                callbacks.ended(entry.getKey(), entry.getValue().seconds);
            }
        }
    }

    /** Credits a bonus to an ongoing session, subject to the same cap. */
    void bonus(UUID id, int seconds, int capSeconds) {
        Session s = sessions.get(id);
        if (s != null) {
            s.seconds = Math.min(capSeconds, s.seconds + seconds);
        }
    }

    /** How long this player has been warm for in this session, or zero if they are not. */
    int seconds(UUID id) {
        Session s = sessions.get(id);
        return s == null ? 0 : s.seconds;
    }

    boolean inSession(UUID id) {
        return sessions.containsKey(id);
    }

    /** Forgets someone outright. */
    void drop(UUID id) {
        // This does not fire ended.
        sessions.remove(id);
    }

    void clear() {
        sessions.clear();
    }
}
