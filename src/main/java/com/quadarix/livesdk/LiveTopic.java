package com.quadarix.livesdk;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * An object representation of the full LiveTopic path
 * returned from Live Data service
 */
public class LiveTopic {

    private String dataset;
    private String venue;
    private String building;
    private String floor;
    private String room;
    private String location;
    private String domainType;

    LiveTopic() {
        super();
    }

    /**
     * Fills the fields in path order, from dataset through domainType, up to seven "/" segments.
     * Extra segments are ignored and missing ones stay null.
     */
    LiveTopic(String liveTopicString) {
        String[] components = TextUtils.split(liveTopicString, "/");
        int i = 0;
        for (String comp : components) {
            switch (i) {
                case 0: {
                    setDataset(comp);
                    break;
                }
                case 1: {
                    setVenue(comp);
                    break;
                }
                case 2: {
                    setBuilding(comp);
                    break;
                }
                case 3: {
                    setFloor(comp);
                    break;
                }
                case 4: {
                    setRoom(comp);
                    break;
                }
                case 5: {
                    setLocation(comp);
                    break;
                }
                case 6: {
                    setDomainType(comp);
                    break;
                }
            }
            ++i;
        }

    }

    /**
     * Returns the dataset of
     * a supplied live update topic
     *
     * @return The dataset as string or null if not set.
     */
    public String getDataset() {
        return dataset;
    }

    protected void setDataset(String dataset) {
        this.dataset = dataset;
    }

    /**
     * Returns the venue id of
     * a supplied live update topic
     *
     * @return The venue id as string string or null if not set.
     */
    public String getVenue() {
        return venue;
    }

    protected void setVenue(String venue) {
        this.venue = venue;
    }

    /**
     * Returns the building id of
     * a supplied live update topic
     *
     * @return The building id as string string or null if not set.
     */
    public String getBuilding() {
        return building;
    }

    protected void setBuilding(String building) {
        this.building = building;
    }

    /**
     * Returns the floor name/number of
     * a supplied live update topic
     *
     * @return The floor as string string or null if not set.
     */
    public String getFloor() {
        return floor;
    }

    protected void setFloor(String floor) {
        this.floor = floor;
    }

    /**
     * Returns the room id of
     * a supplied live update topic
     *
     * @return The room id as string string or null if not set.
     */
    public String getRoom() {
        return room;
    }

    protected void setRoom(String room) {
        this.room = room;
    }

    /**
     * Returns the location id of
     * a supplied live update topic
     *
     * @return The location id as string string or null if not set.
     */
    public String getLocation() {
        return location;
    }

    protected void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns the domainType of
     * a supplied live update topic
     *
     * @return The domainType as string string or null if not set.
     */
    public String getDomainType() {
        return domainType;
    }

    protected void setDomainType(String domainType) {
        this.domainType = domainType;
    }

    /**
     * Returns a string representation of the topic criteria
     *
     * @return The topic as string
     */
    public String topicString() {
        // Null parts after the dataset become "_", so the path always has seven segments. A null
        // dataset is passed through to join as is.
        ArrayList<String> components = new ArrayList<>(8);
        components.add(dataset);
        components.add(venue != null ? venue : "_");
        components.add(building != null ? building : "_");
        components.add(floor != null ? floor : "_");
        components.add(room != null ? room : "_");
        components.add(location != null ? location : "_");
        components.add(domainType != null ? domainType : "_");


        return TextUtils.join("/", components);
    }


    /**
     * Returns true if this LiveTopic matches the LiveTopicCriteria,
     * otherwise false.
     *
     * @param criteria    The LiveTopicCriteria to match
     * @return            True if this LiveTopic matches the supplied LiveTopicCriteria,
     *                    otherwise false.
     */
    public boolean matchesCriteria(LiveTopicCriteria criteria) {
        return LiveTopicUtils.isMatchingCriteria(criteria, this);
    }


    /**
     * Returns true if this LiveTopic matches supplied LiveTopic or criteria,
     * otherwise false.
     *
     * @param criteria    The LiveTopic or TopicCriteria to match
     * @return            True if this LiveTopic matches the supplied LiveTopic or LiveTopicCriteria,
     *                    otherwise false.
     */
    @Override
    public boolean equals(Object criteria) {
        if (this == criteria) {
            return true;
        } else if (criteria == null) {
            return false;
        }

        if (criteria instanceof LiveTopicCriteria) {
            LiveTopicCriteria lt = (LiveTopicCriteria) criteria;
            return matchesCriteria(lt);
        } else if (criteria instanceof LiveTopic) {
            LiveTopic lt = (LiveTopic) criteria;
            // TextUtils.equals treats two nulls as equal, so unset fields match each other.
            return TextUtils.equals(lt.dataset, this.dataset)
                   && TextUtils.equals(lt.venue, this.venue)
                   && TextUtils.equals(lt.building, this.building)
                   && TextUtils.equals(lt.floor, this.floor)
                   && TextUtils.equals(lt.room, this.room)
                   && TextUtils.equals(lt.location, this.location)
                   && TextUtils.equals(lt.domainType, this.domainType);
        }
        return false;
    }
}
