/*
 * Holds the per-location marker state that map drawing reads: display rule, icon, title, opacity,
 * screen position, visibility and info window. Setters that change what is shown OR bits into
 * dirtyFlags, so pending work builds up until something reads the flags. The "Now" variants change
 * the value without marking anything. setRule derives the icon and title from the rule, and detach
 * drops visibility, info window and icon together.
 */
package com.quadarix.mapssdk;

import android.graphics.PointF;

/** The map marker state of a location: rule, icon, screen position, visibility, alpha and info window. */
class LocationView {
    final MPLocation location;
    private LocationDisplayRule rule;
    MarkerIcon icon;
    MarkerIcon markerInfo;
    final PointF position = new PointF();
    String title;
    /** Opacity in percent */
    byte opacity = 100;
    /**
     * Bits only build up through addDirtyFlags; nothing in this class clears them.
     */
    int dirtyFlags;
    int highlightFlags;
    int stateFlags;
    byte animationDuration;
    private boolean visible;
    private boolean infoWindowShown;

    LocationView(MPLocation location) {
        this.location = location;
    }

    /** Shows the location with the rule: the icon is the rule icon. */
    final void setRule(LocationDisplayRule rule, String ruleName) {
        this.rule = rule;
        // A null rule, or a rule without an icon, leaves the previous icon in place. A fresh
        // MarkerIcon takes its size from the bitmap; for example, a 48×64 bitmap gives width 48
        // and height 64.
        if (rule != null && rule.getIcon() != null) {
            icon = new MarkerIcon(2);
            icon.bitmap = rule.getIcon();
            icon.width = icon.bitmap.getWidth();
            icon.height = icon.bitmap.getHeight();
        }
        // The title falls back to the location name when there is no rule or the rule has no
        // label; ruleName is not read.
        title = rule != null && rule.label != null ? rule.label : location.getName();
        addDirtyFlags(8);
    }

    final LocationDisplayRule getDisplayRule() {
        return rule;
    }

    final void addDirtyFlags(int flags) {
        dirtyFlags |= flags;
    }

    final void addStateFlags(int flags) {
        stateFlags |= flags;
    }

    final void setAnimationDuration(byte duration) {
        animationDuration = duration;
    }

    final void setVisible(boolean visible) {
        // Only a real change marks the view dirty, so calling with the current value adds no flag.
        if (this.visible != visible) {
            addDirtyFlags(2);
        }
        this.visible = visible;
    }

    final void setVisibleNow(boolean visible) {
        this.visible = visible;
    }

    final boolean isVisible() {
        return visible;
    }

    final void setAlpha(byte alpha) {
        opacity = alpha;
        addDirtyFlags(4);
    }

    final void setAlphaNow(byte alpha) {
        opacity = alpha;
    }

    final void setHighlighted(boolean highlighted, boolean defer) {
        // The highlight is bit 4 of highlightFlags; the OR and AND-NOT keep the other bits
        // unchanged.
        if (highlighted) {
            highlightFlags |= 4;
        } else {
            highlightFlags &= ~4;
        }
        // defer only picks which dirty flag is added, 8192 or 16384; the highlight bit is updated
        // either way.
        addDirtyFlags(defer ? 8192 : 16384);
    }

    final void setInfoWindowShown(boolean shown) {
        infoWindowShown = shown;
    }

    final void showInfoWindow() {
        infoWindowShown = true;
    }

    final void hideInfoWindow() {
        infoWindowShown = false;
    }

    final boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * Clears visibility without adding a dirty flag, unlike setVisible.
     */
    final void detach() {
        visible = false;
        infoWindowShown = false;
        icon = null;
    }
}
