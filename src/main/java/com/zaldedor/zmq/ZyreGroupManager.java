/*
 * Keeps group membership as a map from group name to a set of peer ids, built on LockedMap. Adding
 * creates a group's set on first use. Removing a peer from one group drops that group once its set
 * is empty. Removing a peer from all groups leaves any emptied sets in the map.
 */
package com.zaldedor.zmq;

import lib.common.utils.LockedMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Maps a group name to the set of peer ids in it. Each method does its work between writeLock()
 * and writeUnlock(), with writeUnlock() in a finally block so it runs even when the body throws.
 */
public class ZyreGroupManager extends LockedMap<String,Set<String>> {
    public void removeFromAllGroups(final String nk) {
        writeLock();
        try {
            final Collection<Set<String>> collection = values();
            for (final Set<String> set: collection) {
                if (set != null) {
                    set.remove(nk);
                }
            }
        } finally {
            writeUnlock();
        }
    }

    public void addToGroup(final String masterNick, final String joinedNick) {
        writeLock();
        try {
            final Map<String,Set<String>> map = getMap();
            Set<String> set;
            if (map.containsKey(masterNick)) {
                set = map.get(masterNick);
            } else {
                set = null;
            }
            // A key mapped to null is treated like a missing key and gets a fresh set. For
            // example, adding p1 then p2 to g on an empty map gives g mapped to {p1, p2}.
            if (set == null) {
                // A copy-on-write set can be iterated while other threads add to it.
                set = new CopyOnWriteArraySet<>();
                map.put(masterNick, set);
            }
            set.add(joinedNick);
        } finally {
            writeUnlock();
        }
    }

    public void removeFromGroup(final String masterNick, final String leavedNick) {
        writeLock();
        try {
            final Map<String,Set<String>> map = getMap();
            Set<String> set;
            if (map.containsKey(masterNick)) {
                set = map.get(masterNick);
            } else {
                set = null;
            }
            if (set != null) {
                set.remove(leavedNick);
                // For example, removing p1 from g holding {p1} deletes g, so
                // Zyre.getPeerCount("g") then returns 0.
                if (set.size() == 0) {
                    map.remove(masterNick);
                }
            }
        } finally {
            writeUnlock();
        }
    }
}
