/*
 * Holds how locations are shown on the map. A public Builder makes rules; the constructor can copy
 * all values from a parent rule. Visibility, label and icon options are bits in flags, which
 * setFlags and clearFlags change. The icon bitmap sits in a DeferredIcon so it can be filled in
 * after the rule exists. A static flag word serves as a process-wide option store.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;

/**
 * How locations are shown on the map: zoom range, label, icon, rank and cluster. A rule made with a
 * parent takes the parent values. flags: 2 visible, 4 label shown, 8 icon shown, 2048 icon failed,
 * 4096 icon set (from a url or bitmap).
 */
public class LocationDisplayRule {
    static final String logTag = "LocationDisplayRule";

    private static int globalFlags;

    int id;
    String name;
    String label;
    /**
     * Only zoomTo gets 999 here; zoomFrom starts at 0.
     */
    float zoomFrom, zoomTo = 999f;
    /**
     * The zoomLevel pair is set together with zoomFrom and zoomTo everywhere in this class, so
     * both pairs hold the same values.
     */
    float zoomLevelOn, zoomLevelOff = 999f;
    int displayRank;
    int clusterId;
    int locationClusterId;
    /**
     * New rules start visible, with label and icon shown.
     */
    int flags = 2 | 4 | 8;
    Object polygonDisplayRule;
    String iconUrl;
    private final DeferredIcon deferredIcon = new DeferredIcon();

    /** The icon bitmap, set when it is loaded */
    static final class DeferredIcon {
        Bitmap bitmap;

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        void setScaledBitmap(Bitmap bitmap, int width, int height) {
            // Stores a new scaled copy with filtering, not the bitmap that was passed in.
            this.bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
    }

    LocationDisplayRule(String name, LocationDisplayRule parent) {
        this.name = name;
        if (parent != null) {
            label = parent.label;
            // Both zoom pairs are taken from the parent's zoomFrom and zoomTo, so the child starts
            // consistent.
            zoomFrom = zoomLevelOn = parent.zoomFrom;
            zoomTo = zoomLevelOff = parent.zoomTo;
            displayRank = parent.displayRank;
            clusterId = locationClusterId = parent.clusterId;
            // All flag bits are copied, including the icon-failed and icon-set bits.
            flags = parent.flags;
            iconUrl = parent.iconUrl;
            // The child shares the parent's current bitmap object and does not copy it; a later
            // icon on the parent does not reach the child.
            deferredIcon.bitmap = parent.getIcon();
        }
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public float getZoomFrom() {
        return zoomFrom;
    }

    public float getZoomTo() {
        return zoomTo;
    }

    public int getDisplayRank() {
        return displayRank;
    }

    public boolean isVisible() {
        return (flags & 2) != 0;
    }

    public boolean isIconVisible() {
        return (flags & 8) != 0;
    }

    public boolean isLabelVisible() {
        return (flags & 4) != 0;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    final void setFlags(int f) {
        // The bits are OR-ed in, and other bits are kept.
        flags |= f;
    }

    final void clearFlags(int f) {
        // Only the given bits are cleared. For example, flags 14 with clearFlags(4) becomes 10:
        // visible and icon shown, label hidden.
        flags &= ~f;
    }

    final DeferredIcon getDeferredIcon() {
        return deferredIcon;
    }

    public Bitmap getIcon() {
        return deferredIcon.bitmap;
    }

    static void ensureDefaults() {
        // The bit is OR-ed into the static word shared by all rules in the process, and it is
        // never cleared in this class.
        globalFlags |= 1;
    }

    static int getDefaultIconSize() {
        return DimensionConverter.scaleToPixels(24);
    }

    static int getMaxTextWidth() {
        return DimensionConverter.scaleToPixels(48);
    }

    static boolean isFlagSet(int flag) {
        // True when any bit of flag is set.
        return (globalFlags & flag) != 0;
    }

    static boolean isOptionSet(int optionGroupFlag) {
        // True only when every bit of the group is set; isFlagSet needs just one.
        return (globalFlags & optionGroupFlag) == optionGroupFlag;
    }

    public static final class Builder {
        /**
         * Setters change this one rule directly, and build returns the same object every time.
         */
        private final LocationDisplayRule rule;
        String iconUrl;
        Bitmap iconBitmap;

        public Builder(String name) {
            rule = new LocationDisplayRule(name, null);
        }

        public Builder setZoomLevelOn(float zoom) {
            // Both zoom pairs are written, to keep them equal.
            rule.zoomFrom = rule.zoomLevelOn = zoom;
            return this;
        }

        public Builder setZoomLevelOff(float zoom) {
            rule.zoomTo = rule.zoomLevelOff = zoom;
            return this;
        }

        public Builder setLabel(String label) {
            rule.label = label;
            return this;
        }

        public Builder setVisible(boolean visible) {
            return visible ? setFlags(2) : clearFlags(2);
        }

        public Builder setShowLabel(boolean show) {
            return show ? setFlags(4) : clearFlags(4);
        }

        public Builder setShowIcon(boolean show) {
            return show ? setFlags(8) : clearFlags(8);
        }

        public Builder setDisplayRank(int rank) {
            rule.displayRank = rank;
            return this;
        }

        public Builder setLocationClusterId(int clusterId) {
            rule.clusterId = rule.locationClusterId = clusterId;
            return this;
        }

        public Builder setBitmapIcon(Bitmap bitmap, int width, int height) {
            // The bitmap is scaled only when its size differs from the one asked for; otherwise
            // the same bitmap is kept.
            iconBitmap = bitmap.getWidth() == width && bitmap.getHeight() == height ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
            return setFlags(4096);
        }

        Builder setPolygonDisplayRule(Object polygonRule) {
            rule.polygonDisplayRule = polygonRule;
            return this;
        }

        Builder setFlags(int f) {
            rule.flags |= f;
            return this;
        }

        Builder clearFlags(int f) {
            rule.flags &= ~f;
            return this;
        }

        public LocationDisplayRule build() {
            // The builder's icon fields overwrite whatever the rule held, so building without an
            // icon leaves both null.
            rule.iconUrl = iconUrl;
            rule.deferredIcon.bitmap = iconBitmap;
            return rule;
        }
    }
}
