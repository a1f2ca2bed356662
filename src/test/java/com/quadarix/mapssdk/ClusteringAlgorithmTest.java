/*
 * Tests ClusteringAlgorithm on locations whose attached views have fixed screen positions. Two
 * markers that are close on screen and share a display rule with cluster id 5 are merged. A
 * distant one stays unclustered, and a selected location is left out, so its lone neighbour forms
 * no cluster.
 */
package com.quadarix.mapssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClusteringAlgorithmTest {

    /**
     * Builds a meeting room with a map position and attaches a LocationView that carries the rule
     * and the given screen position.
     */
    private static MPLocation shown(String id, double lat, double lng, float x, float y, LocationDisplayRule rule) {
        MPLocation location = new MPLocation.Builder(id).setName(id).setType("Meeting Room").setPosition(lat, lng).build();
        LocationView view = new LocationView(location);
        view.setRule(rule, rule.name);
        view.position.set(x, y);
        location.attachView(view);
        return location;
    }

    @Test
    public void closeMarkersOfOneClusterIdAreMerged() {
        // A 20x20 bitmap icon drawn at 20x20, with location cluster id 5.
        LocationDisplayRule rule = new LocationDisplayRule.Builder("Meeting Room")
                .setBitmapIcon(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), 20, 20).setLocationClusterId(5).build();
        DisplayRuleManager rules = new DisplayRuleManager();
        rules.addRules(Arrays.asList(rule));
        // a and b are 8 pixels apart across and 4 down, while far is 300 pixels off in each
        // direction.
        MPLocation a = shown("a", 57.0010, 10.0010, 100, 100, rule);
        MPLocation b = shown("b", 57.0012, 10.0012, 108, 104, rule);
        MPLocation far = shown("far", 57.0100, 10.0100, 400, 400, rule);

        List<MPLocationCluster> clusters = new ClusteringAlgorithm(rules).computeClusters(Arrays.asList(a, b, far), null, null);

        // Only the a and b pair forms a cluster; far is not returned as a cluster of one.
        assertEquals(1, clusters.size());
        MPLocationCluster cluster = clusters.get(0);
        assertEquals(Arrays.asList(a, b), cluster.getClusteredLocations());
        // The cluster sits at the mean latitude of its members: (57.0010 + 57.0012) / 2 = 57.0011.
        assertEquals(57.0011, cluster.getLatLng().latitude, 1e-9);
        // The cluster view gets a rendered icon bitmap, and its display rule keeps the members'
        // cluster id.
        assertNotNull(cluster.view.icon.bitmap);
        assertEquals(5, cluster.view.getDisplayRule().locationClusterId);

        // the selected location is kept out of clusters
        assertEquals(null, new ClusteringAlgorithm(rules).computeClusters(Arrays.asList(a, b), a, null));
    }
}
