/*
 * Serves map tiles from a local tiles folder first and from the network second. getTile looks for
 * a cached PNG named by floor, zoom and tile coordinates. If that file is missing or empty and
 * QuadaRix reports the device online, it fills the URL template with the style, coordinates and
 * floor and downloads the bytes. When the cache strategy's rank reaches TEMPORARY, it writes them
 * back under the same name for the next request.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class CachingTileProvider implements TileProvider {
    private static final String LOG_TAG = "az";
    private String cacheDir;
    private URITemplate urlTemplate;
    private String style;
    private int floor;
    private TileSize tileSize;
    private TileCacheStrategy cacheStrategy = TileCacheStrategy.PERSISTENT;

    CachingTileProvider(String cacheDir, String urlTemplateString, String style, int floor, TileSize tileSize) {
        this.cacheDir = cacheDir;
        this.style = style;
        this.floor = floor;
        this.tileSize = tileSize;
        this.urlTemplate = new URITemplate(urlTemplateString);
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        byte[] tileData;
        // For floor 2 at z 18, x 100, y 200 the name is "l2_z18_x100_y200.png" inside
        // "<cacheDir>/tiles".
        String fileName = tileFileName(x, y, z);
        String tilesDir = tilesDir();

        Tile tile = NO_TILE;

        FileCache.init();
        if(FileCache.exists(fileName, tilesDir)) {

            FileCache.init();
            tileData = FileCache.read(fileName, tilesDir);
            // A cached file that reads back as null or zero bytes leaves tile as NO_TILE, so the
            // code below asks the server instead.
            if (tileData != null && tileData.length > 0) {
                tile = new Tile(tileSize.dimension, tileSize.dimension, tileData);
            }
        }

        //Check tile is found
        if (tile != NO_TILE) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogI(LOG_TAG, "Returning local tile: x:" + x + "y: " + y + " z:" + z);
            }
            return tile;
        }

        if (QuadaRix.isOnline()) {
            // Ask the server for the tile
            Map<String, String> styleProperties = new HashMap<>(5);
            styleProperties.put("style", this.style);
            styleProperties.put("x", Integer.toString(x));
            styleProperties.put("y", Integer.toString(y));
            styleProperties.put("z", Integer.toString(z));
            styleProperties.put("floor", Integer.toString(floor));

            String tileUrl = this.urlTemplate.generate(styleProperties);

            String tileFileName = tileFileName(x, y, z);
            String cacheDir = tilesDir();

            UrlRequest request = new UrlRequest.Builder(tileUrl).build();
            tileData = UrlClient.downloadBytes(request);

            // Data not bigger than an empty tile counts as an empty tile
            if (tileData != null && tileData.length > 334){
                tile = new Tile(tileSize.dimension, tileSize.dimension, tileData);

                // Cache the tile only when the strategy allows it
                if (cacheStrategy.rank >= TileCacheStrategy.TEMPORARY.rank) {
                    FileCache.init();
                    FileCache.write(tileFileName, cacheDir, tileData);
                }

                return tile;
            }
            else
            {
                // Tile is empty therefore, return null...
                if (dbglog.isDeveloperMode()) {
                    dbglog.LogI(LOG_TAG, "Returning remote empty tile: x:" + x + "y: " + y + " z:" + z + "Tile data: " + (tileData != null ? tileData.length : 0));
                }
                return null;
            }
        }
        // Offline with no usable cached file, the result is null rather than NO_TILE.
        return null;
    }

    private String tileFileName(int x, int y, int z) {
        // Floor comes first in the name so tiles of different floors at the same coordinates never
        // share a file.
        return "l" + floor + "_z" + z + "_x" + x + "_y" + y + "." + "png";
    }

    private String tilesDir() {
        return cacheDir + File.separator + "tiles";
    }
}
