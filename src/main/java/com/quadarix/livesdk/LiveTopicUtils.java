/*
 * Compares live topics level by level. parts flattens a topic or criteria into seven levels in a
 * fixed order, and isMatchingCriteria walks those levels side by side.
 */
package com.quadarix.livesdk;

/** Topic helpers: topics are dataset/venue/building/floor/room/location/domainType, "+" matches one level, "#" the rest. */
final class LiveTopicUtils {
    private LiveTopicUtils() {
    }

    static boolean topicPartIsMultiLevelWildCard(String part) {
        return "#".equals(part);
    }

    static LiveTopic generateLiveUpdateTopicFromLiveUpdate(LiveUpdate update) {
        return new LiveTopic(update.getTopic());
    }

    private static String[] parts(LiveTopic t) {
        return new String[]{t.getDataset(), t.getVenue(), t.getBuilding(), t.getFloor(), t.getRoom(), t.getLocation(), t.getDomainType()};
    }

    /**
     * Every level the criteria sets must equal the topic's, "+" matches any value. Below the last
     * level the criteria sets, the topic only matches when the criteria ends in "#".
     */
    static boolean isMatchingCriteria(LiveTopicCriteria criteria, LiveTopic topic) {
        // Passing LiveTopicCriteria to parts(LiveTopic) compiles, so criteria is a LiveTopic
        // subtype with the same seven getters.
        String[] c = parts(criteria), t = parts(topic);
        // last becomes the deepest level the criteria sets. It stays -1 when the criteria sets
        // none, so every level goes through the trailing branch.
        int last = -1;
        for (int i = 0; i < c.length; i++) {
            if (c[i] != null && !c[i].isEmpty()) {
                last = i;
            }
        }
        for (int i = 0; i < c.length; i++) {
            if (i > last) {
                // Example: criteria d/v (last=1) against topic d/v/b1 fails, because building b1
                // is set and is not "_", unless the criteria is a multi-level wildcard. Against
                // d/v/_ it matches.
                if (!criteria.isMultiLevelWildcard() && t[i] != null && !t[i].isEmpty() && !"_".equals(t[i])) {
                    return false;
                }
                continue;
            }
            // An empty or "+" level up to last accepts any topic value, including a null one.
            if (c[i] == null || c[i].isEmpty() || "+".equals(c[i])) {
                continue;
            }
            // The comparison is case-sensitive, and a null topic level fails against any set
            // criteria value.
            if (!c[i].equals(t[i])) {
                return false;
            }
        }
        return true;
    }
}
