package com.quadarix.livesdk;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Representation of a LiveUpdate containing data about a topic on the server.
 * Received through SubscriptionClientListener as a parameter in SubscriptionClientListener::onLiveUpdateReceived().
 */
public class LiveUpdate {

    /**
     * Topic
     */
    @SerializedName("topic")
    private String topic;

    /**
     * Id
     */
    @SerializedName("id")
    private String id;

    /**
     * Origin source id
     */
    @SerializedName("originSourceId")
    private String originSourceId;

    /**
     * Domain type
     */
    @SerializedName("domainType")
    private String domainType;

    /**
     * Properties of the update
     */
    @SerializedName("properties")
    private HashMap<String, String> properties;

    /**
     * ISO formatted string representing modified timestamp
     */
    @SerializedName("timestamp")
    private String timestamp;

    /**
     * Default constructor and only used internally.
     * @see SubscriptionClientListener#onLiveUpdateReceived(LiveTopic, LiveUpdate)
     */
    LiveUpdate() {
    }

    /**
     * Get LiveUpdate id.
     *
     * @return String which represents the id.
     */
    public String getId() {
        return id;
    }

    /**
     * Get LiveUpdate topic.
     *
     * @return String which represents the topic.
     */
    public String getTopic() {
        return topic;
    }

    /**
     * Get LiveUpdate source id.
     *
     * @return String which represents the source id.
     */
    public String getOriginSourceId() {
        return originSourceId;
    }

    /**
     * Get LiveUpdate domain type.
     *
     * @return String which represents the domain type.
     */
    public String getDomainType() {
        return domainType;
    }

    /**
     * Get LiveUpdate properties.
     *
     * @return HashMap<String,String> which represents the properties HashMap.
     */
    public HashMap<String, String> getProperties() {
        return properties;
    }

    /**
     * Get LiveUpdate last modified.
     *
     * @return String in ISO format which represents the last modified time.
     * If no value is provided, returns the current time as given by {@link Date#toString()}.
     */
    public String getLastModified() {
        // The fallback uses the Date.toString() format, not the ISO format the server sends, so
        // callers cannot rely on one format.
        return timestamp != null ? timestamp : new Date().toString();
    }

    /**
     * Get LiveUpdate last modified as milliseconds since epoch.
     *
     * @return the parsed timestamp, the current time if none is provided, or 0 if it cannot be parsed.
     */
    public long getLastModifiedTimestamp() {
        // Stays 0 when the timestamp cannot be parsed.
        long timestampMillis = 0;
        try {
            if (timestamp != null) {
                // Locale.ROOT keeps digit parsing independent of the device locale. The pattern
                // has no zone, so the time is read in UTC, as the server sends it. Any text
                // after the milliseconds, such as a zone suffix, is ignored by parse(). Input
                // without milliseconds fails and yields 0.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = sdf.parse(timestamp);
                timestampMillis = date.getTime();
            } else {
                Date date = new Date();
                timestampMillis = date.getTime();
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return timestampMillis;
    }
}
