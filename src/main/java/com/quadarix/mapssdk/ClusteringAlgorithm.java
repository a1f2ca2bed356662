/*
 * Groups map locations into clusters with the native clustering engine and turns the engine's
 * output back into drawable cluster markers. computeClusters converts each location that has a
 * view, an icon and a display rule into display metadata keyed by its index in the list. It runs
 * the engine with a delegate that asks the current image adapter for cluster sizes and reports the
 * cancelled flag. It then maps each engine cluster back through toLocationCluster, which reads
 * object indices from the locations list kept from the same call.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MILocationCluster;
import com.mapspeople.micommon.MILocationClusteringEngine;
import com.mapspeople.micommon.MILocationClusteringEngineDelegate;
import com.mapspeople.micommon.MILocationDisplayMetadata;
import com.mapspeople.micommon.MIPoint;
import com.mapspeople.micommon.MIRect;
import com.mapspeople.micommon.MISize;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ClusteringAlgorithm implements MPLocationClusteringEngine{

    static final String LOG_TAG = "bh";

    /**
     * Side of the default cluster bitmap, 32 scaled to pixels in both directions, which the
     * default adapter shrinks a location's icon to.
     */
    static ImageSize defaultClusterSize = new ImageSize(
            DimensionConverter.scaleToPixels(32),
            DimensionConverter.scaleToPixels(32)
    );

    private static final ThreadPoolExecutor executor;

    static {
        executor = new ThreadPoolExecutor(0, ThreadUtils.getPoolSize(),
            10, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>()
        );
    }

    // The clustering engine is native
    static {
        // Loaded in a static initializer so the library is present before any constructor reaches
        // MILocationClusteringEngine.create().
        NativeLibraryLoader.load("micommon");
    }

    /**
     * The list passed to the latest computeClusters call; engine object ids are indices into it.
     */
    private List<MPLocation> locations;

    boolean cancelled = false;

    boolean clusteringInProgress;

    DisplayRuleManager ruleProvider;

    MPLocationClusterImageAdapter imageAdapter;

    MPLocationClusterImageAdapter defaultImageAdapter;

    private MILocationClusteringEngine engine;
    MILocationClusteringEngineDelegate delegate;

    ClusteringAlgorithm(DisplayRuleManager ruleProvider) {

        if (defaultImageAdapter == null) {

            defaultImageAdapter = new MPLocationClusterImageAdapter() {
                @Override
                public final Bitmap getImage(String clusterId, List<MPLocation> itemsInCluster, ImageSize requestedImageSize) {
                    // The first location stands for the whole cluster: its type names the display
                    // rule whose icon is drawn, and any null along the way makes toLocationCluster
                    // drop the cluster.
                    MPLocation defaultLocation = itemsInCluster.get(0);
                    if (defaultLocation == null) {
                        return null;
                    }
                    String locationType = defaultLocation.getType();
                    // ruleProvider is read when an image is requested, so it is already set even
                    // though the constructor assigns it after creating this adapter.
                    LocationDisplayRule displayRule = ClusteringAlgorithm.this.ruleProvider.getDisplayRuleByName(locationType);
                    if (displayRule == null) {
                        return null;
                    }
                    Bitmap inputBmp = MarkerFactory.createBitmap(displayRule, null, false);
                    if (inputBmp == null) {
                        return null;
                    }

                    Bitmap defaultBmp = MarkerFactory.scaleBitmap(inputBmp, inputBmp.getWidth(), inputBmp.getHeight(), defaultClusterSize.width, defaultClusterSize.height, false);

                    defaultBmp = ClusterMatcher.createClusterIcon(defaultBmp, itemsInCluster.size());
                    return defaultBmp;
                }

                @Override
                public final ImageSize getImageSize (String clusterId, int objectCount) {
                    // Ignores the count and asks for a square of 20 times the display density, so
                    // a density of 2.0 gives 40 by 40.
                    int density = (int) (20 * DimensionConverter.getDensity());
                    return ClusterMatcher.sizeOf(density, density);
                }
            };
        }

        this.imageAdapter = this.defaultImageAdapter;
        this.ruleProvider = ruleProvider;

        delegate = new MILocationClusteringEngineDelegate() {
            @Override
            public final MISize sizeForClusterCount(int clusterCount, String clusterID) {
                ImageSize imageSize = imageAdapter.getImageSize(clusterID, clusterCount);

                // Only a size negative in both directions becomes 0 by 0: (-1, -1) turns into (0,
                // 0), but (-1, 10) is passed on unchanged.
                if(imageSize.width < 0 && imageSize.height < 0) {
                    imageSize = new ImageSize(0, 0);
                }

                return new MISize(imageSize.width, imageSize.height);
            }

            @Override
            public final boolean clusteringIsCancelled() {
                return cancelled;
            }
        };

        engine = MILocationClusteringEngine.create();
    }

    @Override
    public List<MPLocationCluster> computeClusters(List<MPLocation> locations, MPLocation skipLocation, MPLocationClusterImageAdapter imageAdapter) {

        // Returns null for a null or empty list, and also when no engine cluster converts, because
        // clusters is created only for the first kept cluster.
        if (locations == null || locations.isEmpty()) {
            return null;
        }
        this.locations = locations;

        // A given adapter is kept for later calls, including the delegate's size requests; passing
        // null switches back to the default adapter.
        if (imageAdapter != null) {

            this.imageAdapter = imageAdapter;

        } else if (this.imageAdapter != this.defaultImageAdapter) {

            this.imageAdapter = this.defaultImageAdapter;
        }

        ArrayList<MILocationDisplayMetadata> displayMetadata = new ArrayList<>();

        int locationsLength = this.locations.size();
        for(int i = 0; i < locationsLength; i++) {
            MPLocation location = this.locations.get(i);

            // if skipLocation is given only skip cluster if location ids of skipLocation and location matches.
            boolean clustering = skipLocation == null || location.sourceIndex != skipLocation.sourceIndex;

            // Locations lacking a view, an icon or a display rule get no metadata and so appear in
            // no cluster, while i still matches each kept location's position in locations.
            MILocationDisplayMetadata displayMeta = null;
            if(location != null && location.view != null && location.view.icon != null) {
                // Check rule for location exists
                final LocationDisplayRule displayRule = location.view.getDisplayRule();
                if (displayRule != null) {
                    // Cache the current icon data
                    MarkerIcon icon = location.view.icon;
                    MIPoint dropPoint = new MIPoint(location.view.position.x, location.view.position.y);
                    float iconWidth = icon.width;
                    float iconHeight = icon.height;

                    LatLng epsgPoint = location.getPoint().getLatLng();

                    String clusterId;
                    int rank;
                    if (clustering) {
                        // A clustered location uses its rule's locationClusterId as its group key;
                        // a skipped one gets a fresh random UUID that no other entry shares, plus
                        // the largest int as its rank.
                        clusterId = displayRule.locationClusterId + "";
                        rank = displayRule.displayRank;
                    } else {
                        clusterId = UUID.randomUUID().toString();
                        rank = 0x7FFFFFFF;
                    }
                    // The rectangle starts at the drop point and spans the icon size; opacity is
                    // scaled by 0.01, so 80 becomes 0.8.
                    displayMeta = new MILocationDisplayMetadata(i, dropPoint, clusterId, rank, new MIRect(dropPoint.getX(), dropPoint.getY(), iconWidth, iconHeight), location.view.opacity * 0.01f, new MICoordinate(epsgPoint.latitude, epsgPoint.longitude));
                }
            }
            if(displayMeta != null) {
                displayMetadata.add(displayMeta);
            }
        }

        List<MILocationCluster> miClusters = engine.computeClusters(displayMetadata, delegate);
        List<MPLocationCluster> clusters = null;

        for(MILocationCluster miCluster : miClusters) {
            MPLocationCluster cluster = toLocationCluster(miCluster);
            if(cluster != null) {
                if(clusters == null) {
                    clusters = new ArrayList<>();
                }
                clusters.add(cluster);
            }
        }

        return clusters;
    }

    @Override
    public void setCancelClustering(boolean cancelBoolean) {
        cancelled = cancelBoolean;
    }

    private MPLocationCluster toLocationCluster(MILocationCluster miLocationCluster) {

        if(miLocationCluster == null) {
            return null;
        }

        List<MPLocation> clusteredObjects = new ArrayList<>();
        for(int objectId : miLocationCluster.getClusteredObjects()) {
            clusteredObjects.add(locations.get(objectId));
        }

        MPLocationCluster cluster = null;

        // An empty cluster, a first location without a view, or a null cluster image yields null,
        // and computeClusters leaves that cluster out.
        if(clusteredObjects.size() != 0) {
            MPLocation defaultLocation = clusteredObjects.get(0);

            if(defaultLocation.view == null) {
                return null;
            }

            LocationDisplayRule displayRule = defaultLocation.view.getDisplayRule();
            Bitmap clusterImage = null;

            // Each conversion gets a new random id, and the id's hash serves as sourceIndex, so a
            // cluster's identity differs on every run.
            String clusterId = UUID.randomUUID().toString();

            int sourceIndex = clusterId.hashCode();
            MPLocation.Builder locationBuilder = new MPLocation.Builder(clusterId);
            locationBuilder.setPosition(new LatLng(miLocationCluster.getCoordinate().getLat(), miLocationCluster.getCoordinate().getLng()))
                    .setType(defaultLocation.getType())
                    .setFloor(defaultLocation.getFloor())
                    .setFloorName(defaultLocation.getFloorName())
                    .setVenue(defaultLocation.getVenue())
                    .setBuilding(defaultLocation.getBuilding());

            int clusterRuleId = displayRule.locationClusterId;

            cluster = new MPLocationCluster(locationBuilder, sourceIndex, miLocationCluster, clusteredObjects);
            // The engine's cluster rectangle is truncated to whole pixels for the requested size,
            // and the adapter receives the rule's cluster id, not the generated UUID.
            ImageSize requestedSize = new ImageSize((int) miLocationCluster.getClusterRect().getWidth(), (int) miLocationCluster.getClusterRect().getHeight());
            clusterImage = imageAdapter.getImage(String.valueOf(clusterRuleId), clusteredObjects, requestedSize);
            if (clusterImage == null) {
                return null;
            }
            // The cluster's rule copies the cluster id, rank and zoom range from the first
            // location's rule, but shows only the generated bitmap and no label.
            LocationDisplayRule clusterLocationRule = new LocationDisplayRule.Builder("clusterDR")
                                                    .setLocationClusterId(displayRule.locationClusterId)
                                                    .setDisplayRank(displayRule.displayRank)
                                                    .setZoomLevelOn(displayRule.zoomLevelOn)
                                                    .setZoomLevelOff(displayRule.zoomLevelOff)
                                                    .setBitmapIcon(clusterImage, clusterImage.getWidth(), clusterImage.getHeight())
                                                    .setShowLabel(false)
                                                    .setShowIcon(true).build();
            clusterLocationRule.id = IdGenerator.next();
            clusteringInProgress = false;

            LocationView view = new LocationView(cluster);
            view.setRule(clusterLocationRule, clusterId);

            cluster.attachView(view);
            view.setAnimationDuration((byte) 100);
            view.setVisible(true);
            view.icon.options = MarkerFactory.buildOptions(view.icon, cluster);
            view.icon.bitmap = clusterImage;
            view.addStateFlags(16);
        }
        return cluster;
    }
}
