package com.quadarix.livesdk;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Criteria used to subscribe and unsubscribe with a {@link SubscriptionClient}.
 * This can be built using {@code LiveTopicCriteria.getBuilder()}.
 * <br> <br> {@link SubscriptionClient#subscribeTopic(LiveTopicCriteria)}
 * <br> {@link SubscriptionClient#unsubscribeTopic(LiveTopicCriteria)}
 * <p>
 * It is also possible to use multi-level wildcard criteria ("#") with the following rules:
 * <br> The criteria must be the last part of a topic criteria, e.g. {@code LiveTopicCriteria.getBuilder("<dataset>").setMultiLevelWildcard()}
 * <br> If the multi-level wildcard is the 2nd topic part, like {@code LiveTopicCriteria.getBuilder("<dataset>").anyVenue().setMultiLevelWildcard()},  can be used to build criteria equivalent to {@code LiveTopicCriteria.getBuilder("<dataset>").anyVenue().anyBuilding().anyFloor().anyRoom().anyLocation().anyDomainType()}
 */
public class LiveTopicCriteria extends LiveTopic {

    /**
     * True when the topic ends in a multi-level wildcard ("#"). The topic parts before the "#"
     * stay in the part fields, and equals() compares this flag.
     */
    private boolean multiLevelWildcard;

    /**
     * Default constructor, not public to prevent incorrect creation of {@code LiveTopicCriteria}
     * Use builder {@code LiveTopicCriteria.getBuilder()} to create.
     */
    LiveTopicCriteria() {
        this.multiLevelWildcard = false;
    }

    /**
     * Default constructor, not public to prevent incorrect creation of {@code LiveTopicCriteria}
     * takes a topic String, splits it up and sets them on the criteria.
     * @param topicString
     */
    LiveTopicCriteria(String topicString) {
        this.multiLevelWildcard = false;
        // Parts are positional: 0 dataset, 1 venue, 2 building, 3 floor, 4 room, 5 location, 6
        // domain type. Any part past index 6 is ignored.
        String parts[] = TextUtils.split(topicString, "/");
        for (int i = 0, partsLength = parts.length; i < partsLength; i++) {
            // Parsing stops at the first "#". Parts after it are dropped, and the fields for the
            // remaining levels are left unset.
            if (LiveTopicUtils.topicPartIsMultiLevelWildCard(parts[i])) {
                multiLevelWildcard = true;
                break;
            }
            String part = parts[i];
            switch (i) {
                case 0:
                    setDataset(part);
                    break;
                case 1:
                    setVenue(part);
                    break;
                case 2:
                    setBuilding(part);
                    break;
                case 3:
                    setFloor(part);
                    break;
                case 4:
                    setRoom(part);
                    break;
                case 5:
                    setLocation(part);
                    break;
                case 6:
                    setDomainType(part);
                    break;
            }
        }
    }

    /**
     * Builder for building a LiveTopicCriteria
     *
     * @param dataset
     * @return an interface of type Builder for chaining new calls on the Builder
     */
    public static BuilderVenue getBuilder(String dataset){
        // Each builder step returns only the interface for the next level, so parts can only be
        // given in order: dataset, venue, building, floor, room, location, domain type.
        return new BuilderImpl(dataset);
    }

    /**
     * Determines whether the topic criteria uses a ("#") wildcard
     *
     * @return true if the criteria uses a multi-level wildcard ("#") at the end of the topic. False otherwise.
     */
    public boolean isMultiLevelWildcard() {
        return multiLevelWildcard;
    }

    /**
     * The topic represented by this {@code com.quadarix.livesdk.LiveTopicCriteria}.
     * @return a {@code String} containing this {@code com.quadarix.livesdk.LiveTopicCriteria}.
     */
    @Override
    public String topicString() {
        // Capacity 8 is the seven topic parts plus a possible "#".
        ArrayList<String> parts = new ArrayList<>(8);
        parts.add(getDataset());
        // Null or empty parts are skipped rather than kept as empty levels, so any later part
        // moves up one position in the string.
        if (getVenue() != null && !TextUtils.isEmpty(getVenue())) {
            parts.add(getVenue());
        }
        if (getBuilding() != null && !TextUtils.isEmpty(getBuilding())) {
            parts.add(getBuilding());
        }
        if (getFloor() != null && !TextUtils.isEmpty(getFloor())) {
            parts.add(getFloor());
        }
        if (getRoom() != null && !TextUtils.isEmpty(getRoom())) {
            parts.add(getRoom());
        }
        if (getLocation() != null && !TextUtils.isEmpty(getLocation())) {
            parts.add(getLocation());
        }
        if (getDomainType() != null && !TextUtils.isEmpty(getDomainType())) {
            parts.add(getDomainType());
        }
        if (multiLevelWildcard) {
            parts.add("#");
        }
        String topic = TextUtils.join("/", parts);
        // Trailing single-level wildcards collapse into one multi-level wildcard
        return topic.replaceFirst("(\\/\\+)+(\\/?#?)$", "/#");
    }

    /**
     * @see LiveTopicUtils#isMatchingCriteria(LiveTopicCriteria, LiveTopic)
     */
    public boolean matchesCriteria(LiveTopic topic) {
        return LiveTopicUtils.isMatchingCriteria(this, topic);
    }


    /**
     * The multi-level wildcard flag is compared. Criteria that differ only in the trailing "#"
     * are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj ) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Only another LiveTopicCriteria can be equal. A plain LiveTopic with the same parts is
        // not.
        if (obj instanceof LiveTopicCriteria) {
            LiveTopicCriteria compare = (LiveTopicCriteria) obj;
            return (TextUtils.equals(compare.getDataset(), this.getDataset())
                    && TextUtils.equals(compare.getVenue(), this.getVenue())
                    && TextUtils.equals(compare.getBuilding(), this.getBuilding())
                    && TextUtils.equals(compare.getFloor(), this.getFloor())
                    && TextUtils.equals(compare.getRoom(), this.getRoom())
                    && TextUtils.equals(compare.getLocation(), this.getLocation())
                    && TextUtils.equals(compare.getDomainType(), this.getDomainType())
                    && compare.multiLevelWildcard == this.multiLevelWildcard);
        }
        return false;
    }

    /**
     * Builder step for the venue part.
     *
     */
    public interface BuilderVenue {

        /**
         * Sets venueId criteria, the dataset is given to {@link #getBuilder(String)}.
         *
         * @param venueId
         * @return an interface of type BuilderBuilding for chaining new calls on the Builder
         * @see BuilderBuilding
         */
        BuilderBuilding setVenueId(String venueId);

        /**
         * Setting all venues as criteria, this will replace string "+" in the string for venue.
         *
         * @return an interface of type BuilderBuilding for chaining new calls on the Builder
         * @see BuilderBuilding
         */
        BuilderBuilding anyVenue();

        /**
         * Appends a multi-level wildcard ("#") to a venue criteria to indicate that all children topics should be included
         *
         * @return an interface of type BuilderBuild for chaining new calls on the Builder
         * @see BuilderBuild
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Builder step for the building part.
     *
     */
    public interface BuilderBuilding {

        /**
         * Sets buildingId criteria.
         *
         * @param buildingId
         * @return an interface of type BuilderFloor for chaining new calls on the Builder
         * @see BuilderFloor
         */
        BuilderFloor setBuildingId(String buildingId);

        /**
         * Setting all buildings as criteria, this will replace string "+" in the string for buildings.
         *
         * @return an interface of type BuilderFloor for chaining new calls on the Builder
         * @see BuilderFloor
         */
        BuilderFloor anyBuilding();

        /**
         * Appends a multi-level wildcard ("#") to a building criteria to indicate that all children topics should be included
         *
         * @return an interface of type BuilderBuild for chaining new calls on the Builder
         * @see BuilderBuild
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Builder step for the floor part.
     *
     */
    public interface BuilderFloor {

        /**
         * Sets floorId criteria.
         *
         * @param floorId
         * @return an interface of type BuilderRoom for chaining new calls on the Builder
         * @see BuilderRoom
         */
        BuilderRoom setFloorId(String floorId);

        /**
         * Setting all floorId criteria, this will replace string "+" in the string for floorId.
         *
         * @return an interface of type BuilderRoom for chaining new calls on the Builder
         * @see BuilderRoom
         */
        BuilderRoom anyFloor();

        /**
         * Appends a multi-level wildcard ("#") to a floor criteria to indicate that all children topics should be included
         *
         * @return an interface of type BuilderBuild for chaining new calls on the Builder
         * @see BuilderBuild
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Builder step for the room part.
     *
     */
    public interface BuilderRoom {

        /**
         * Sets roomId criteria.
         *
         * @param roomId
         * @return an interface of type BuilderLocation for chaining new calls on the Builder
         * @see BuilderLocation
         */
        BuilderLocation setRoomId(String roomId);

        /**
         * Setting all roomId criteria, this will replace string "+" in the string for roomId.
         *
         * @return an interface of type BuilderLocation for chaining new calls on the Builder
         * @see BuilderLocation
         */
        BuilderLocation anyRoom();

        /**
         * Appends a multi-level wildcard ("#") to a room criteria to indicate that all children topics should be included
         *
         * @return an interface of type BuilderBuild for chaining new calls on the Builder
         * @see BuilderBuild
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Builder step for the location part.
     *
     */
    public interface BuilderLocation {

        /**
         * Sets locationId criteria.
         *
         * @param locationId
         * @return an interface of type BuilderDomain for chaining new calls on the Builder
         * @see BuilderDomain
         */
        BuilderDomain setLocationId(String locationId);

        /**
         * Setting all locationId criteria, this will replace string "+" in the string for locationId.
         *
         * @return an interface of type BuilderDomain for chaining new calls on the Builder
         * @see BuilderDomain
         */
        BuilderDomain anyLocation();

        /**
         * Appends a multi-level wildcard ("#") to a location criteria to indicate that all children topics should be included
         *
         * @return an interface of type BuilderBuild for chaining new calls on the Builder
         * @see BuilderBuild
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Builder step for the domain type part.
     *
     */
    public interface BuilderDomain {

        /**
         * Sets domain criteria.
         *
         * @see BuilderBuild
         */
        BuilderBuild setDomainType(String domainType);

        /**
         * Setting domain type criteria as any domains, this will replace string "+" in the string for domain.
         *
         * @see BuilderBuild
         */
        BuilderBuild anyDomainType();
    }

    /**
     * Final builder step.
     *
     */
    public interface BuilderBuild {
        /**
         * Builds the topic criteria.
         *
         * @return a LiveTopicCriteria containing all criteria added through BuilderVenue and associated methods.
         * @see BuilderVenue
         */
        LiveTopicCriteria build();

    }

    /**
     * Creates a LiveTopicCriteria, builder pattern. <br>dataset -> venue -> building -> floor -> room -> location -> domain type -> build
     *
     */
    public static final class BuilderImpl implements BuilderVenue, BuilderBuilding, BuilderFloor, BuilderRoom, BuilderLocation, BuilderDomain, BuilderBuild {

        /**
         * Scratch criteria filled in step by step. build() never hands this object out.
         */
        private LiveTopicCriteria criteria;

        public BuilderImpl(String dataset) {
            // Uses the non-parsing constructor, so only the dataset is set until the later steps
            // run.
            criteria = new LiveTopicCriteria();
            criteria.setDataset(dataset);
        }

        @Override
        public final BuilderBuilding setVenueId(String venueId) {
            criteria.setVenue(venueId);
            return this;
        }

        @Override
        public final BuilderBuilding anyVenue() {
            // "+" is the single-level wildcard for this level. Trailing runs of "+" collapse into
            // "#" when build() runs.
            criteria.setVenue("+");
            return this;
        }

        @Override
        public final BuilderFloor setBuildingId(String buildingId) {
            criteria.setBuilding(buildingId);
            return this;
        }

        @Override
        public final BuilderFloor anyBuilding() {
            criteria.setBuilding("+");
            return this;
        }

        @Override
        public final BuilderRoom setFloorId(String floorId) {
            criteria.setFloor(floorId);
            return this;
        }

        @Override
        public final BuilderRoom anyFloor() {
            criteria.setFloor("+");
            return this;
        }

        @Override
        public final BuilderLocation setRoomId(String roomId) {
            criteria.setRoom(roomId);
            return this;
        }

        @Override
        public final BuilderLocation anyRoom() {
            criteria.setRoom("+");
            return this;
        }

        @Override
        public final BuilderDomain setLocationId(String locationId) {
            criteria.setLocation(locationId);
            return this;
        }

        @Override
        public final BuilderDomain anyLocation() {
            criteria.setLocation("+");
            return this;
        }

        @Override
        public final BuilderBuild setDomainType(String domainType) {
            criteria.setDomainType(domainType);
            return this;
        }

        @Override
        public final BuilderBuild anyDomainType() {
            criteria.setDomainType("+");
            return this;
        }

        @Override
        public final BuilderBuild setMultiLevelWildcard() {
            // Any later part setters are unreachable, because this step returns only BuilderBuild.
            criteria.multiLevelWildcard = true;
            return this;
        }

        @Override
        public final LiveTopicCriteria build() {
            // Rebuilding from topicString() normalises the result. For example, dataset "ds" with
            // anyVenue() through anyDomainType() gives "ds/#", which parses to a criteria with
            // only the dataset set and multiLevelWildcard true. Each call returns a new object.
            return new LiveTopicCriteria(criteria.topicString());
        }

    }

}
