/*
 * Fetches map tiles over HTTP: fetch fills zoom, x and y into the URL template, hands the response
 * stream to the parser and returns its bitmap, or logs the error and returns null. Tile names one
 * tile of a source with the factory that builds its mesh and serves as a map key.
 */
package tilesources;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.log.Logger;
import mesh.TileBatch;
import parsers.TileParser;

/**
 * Map tiles fetched over HTTP from a URL template with {zoom}, {x} and {y}.
 */
public class TileSource {
    private final TileParser parser;
    public final int minZoom;
    public final int maxZoom;
    private final String urlTemplate;

    public TileSource(TileParser parser, int minZoom, int maxZoom, String urlTemplate) {
        this.parser = parser;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.urlTemplate = urlTemplate;
    }

    /** Fetches and decodes one tile; null when it can't be had. */
    public Bitmap fetch(int zoom, int x, int y) {
        // Every occurrence of each placeholder is replaced; zoom 3, x 4, y 2 turn
        // /{zoom}/{x}/{y}.png into /3/4/2.png.
        String url = urlTemplate.replace("{zoom}", Integer.toString(zoom))
                .replace("{x}", Integer.toString(x)).replace("{y}", Integer.toString(y));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return parser.parse(in);
            } finally {
                // Runs after try-with-resources has closed the stream, and also when reading or
                // parsing throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.error("TileSource: " + url + ": " + e);
            return null;
        }
    }

    /** One tile of a source, and the factory that builds its mesh. */
    public static class Tile {
        public final TileSource tiles;
        public final int zoom;
        public final int x;
        public final int y;
        public final TileBatch.Factory factory;

        public Tile(TileSource tiles, int zoom, int x, int y, TileBatch.Factory factory) {
            this.tiles = tiles;
            this.zoom = zoom;
            this.x = x;
            this.y = y;
            this.factory = factory;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Tile)) return false;
            Tile t = (Tile) other;
            // Sources compare by identity and the factory is ignored, so the same coordinates from
            // one source share a map entry whatever factory they carry.
            return tiles == t.tiles && zoom == t.zoom && x == t.x && y == t.y;
        }

        @Override
        public int hashCode() {
            return ((tiles.hashCode() * 31 + zoom) * 31 + x) * 31 + y;
        }
    }
}
