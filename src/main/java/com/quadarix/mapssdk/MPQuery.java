package com.quadarix.mapssdk;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MIOrdering;
import com.mapspeople.micommon.MIQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Object representing a query parameters object
 *
 */
public class MPQuery {

    /**
     * @ignore
     */
    static final String LOG_TAG = MPQuery.class.getSimpleName();

    /**
     * The internal content of this query.
     *
     * @ignore
     */
    MIQuery miQuery;

    /**
     * The query criterion.
     */
    String queryText;

    /**
     * The point we are centered around when searching. Omitting this will assume no location (same as (0, 0).
     */
    Point nearPoint;

    /**
     * The properties we want to perform the search query in. Typically {"name"}.
     */
    List<String> queryProperties;

    /**
     * Package private constructor.
     *
     * @ignore
     */
    MPQuery() {
        // Placeholder query: no properties, empty text and a (0, 0) center with no orderings.
        miQuery = new MIQuery(new ArrayList<String>(0), "", new MICoordinate(0.0, 0.0), new ArrayList<MIOrdering>(0));
    }

    /**
     * Package private constructor.
     *
     * @ignore
     */
    MPQuery(Builder builder) {
        String queryText = !TextUtils.isEmpty(builder.queryText) ? builder.queryText : "";
        // Without explicit properties the search covers "name" and "externalId"; the list is
        // copied so later builder changes do not reach miQuery.
        List<String> queryProperties = builder.queryProperties != null ? new ArrayList<>(builder.queryProperties) : new ArrayList<>(Arrays.asList("name", "externalId"));
        MICoordinate nearCenter = builder.nearPoint != null ? builder.nearPoint.toMICoordinate() : new MICoordinate(0, 0);
        List<MIOrdering> orderings = new ArrayList<>(0);

        // These fields keep the builder's raw values, possibly null, while miQuery gets the
        // defaulted ones.
        this.queryText = builder.queryText;
        this.nearPoint = builder.nearPoint;
        // This keeps the builder's own list, not the copy, so later changes to the builder list
        // show here.
        this.queryProperties = builder.queryProperties;
        miQuery = new MIQuery(queryProperties, queryText, nearCenter, orderings);
    }

    /**
     * @ignore
     */
    public void setQuery(String query) {
        this.queryText = query;
    }

    public static class Builder {
        String queryText;
        List<String> queryProperties;
        Point nearPoint;

        /**
         * Sets the criterion for the search.
         */
        public Builder setQuery(String query) {
            if (query != null) {
                // Lowercases, turns commas into spaces, collapses whitespace runs and trims; for
                // example " Room,  A " becomes "room a", going by the pattern names.
                queryText = PatternConstants.whitespacePattern.matcher(
                        PatternConstants.commaPattern.matcher(query.trim().toLowerCase(Locale.ROOT))
                                .replaceAll(Matcher.quoteReplacement(" ")))
                        .replaceAll(" ")
                        .trim();
            } else {
                queryText = null;
            }
            return this;
        }

        /**
         * Sets the point we are centered around when searching. Omitting this will assume no location (same as (0, 0).
         */
        public Builder setNear(Point near) {
            if (near != null) {
                // Copies only latitude and longitude, so later changes to the caller's point do
                // not affect the query.
                this.nearPoint = new Point(near.getLat(), near.getLng());
            } else {
                this.nearPoint = null;
            }
            return this;
        }

        /**
         * Sets the point we are centered around when searching. Omitting this will assume no location (same as (0, 0).
         */
        public Builder setNear(LatLng near) {
            this.nearPoint = near != null ? new Point(near) : null;
            return this;
        }

        /**
         * Sets the point we are centered around when searching. Omitting this will assume no location (same as (0, 0).
         */
        public Builder setNear(double latitude, double longitude) {
            this.nearPoint = new Point(latitude, longitude);
            return this;
        }

        /**
         * Sets the properties we want the query to be performed on. Typically {"name"}. A valid value must be a key in the solution model properties set.
         */
        public Builder setQueryProperties(List<String> names) {
            if (names != null) {
                //Queries on "roomId" are performed on "externalId"
                Collections.replaceAll(names, "roomId", "externalId");
                for (int i = 0, size = names.size(); i < size; i++) {
                    // The default-locale toLowerCase can differ from setQuery's Locale.ROOT
                    // lowercasing in some locales.
                    names.set(i, names.get(i).toLowerCase());
                }
            }

            queryProperties = names;
            return this;
        }

        /**
         * Adds a property to the list that should be searched in. A valid value must be a key in the solution model properties set.
         */
        public Builder addQueryProperty(String name) {
            if (name != null) {
                //Queries on "roomId" are performed on "externalId"
                name = name.equals("roomId") ? "externalId" : name;

                if (queryProperties == null) {
                    queryProperties = new ArrayList<String>(4);
                }
                queryProperties.add(name.toLowerCase());
            }
            return this;
        }

        public MPQuery build() {
            return new MPQuery(this);
        }

        public Builder() {}
    }
}
