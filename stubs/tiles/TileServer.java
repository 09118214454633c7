package tiles;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ArcGIS World_Topo_Map tile server
 * (https://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{zoom}/{y}/{x}/,
 * asked by MapFragment's base layer), on localhost. It answers /{zoom}/{y}/{x} with a plain
 * generated 256 x 256 PNG tile: one colour, light or dark green as x + y is even or odd, so
 * neighbouring tiles tell apart; any other path gets 404.
 * Start by hand: java stubs/tiles/TileServer.java [port] (default 8081), then run the app with the
 * printed property.
 */
public class TileServer {
    private final HttpServer server;
    private final List<String> served = new CopyOnWriteArrayList<>();

    private TileServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 takes a free port; the server runs on its own thread until close(). */
    public static TileServer start(int port) throws IOException {
        TileServer tiles = new TileServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        tiles.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.matches("/\\d+/\\d+/\\d+/?") ? tile(path.split("/")) : null;
            if (body != null) {
                tiles.served.add(path);
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        tiles.server.start();
        return tiles;
    }

    private static byte[] tile(String[] zoomYX) throws IOException {
        boolean odd = (Integer.parseInt(zoomYX[2]) + Integer.parseInt(zoomYX[3])) % 2 == 1;
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int rgb = (odd ? new Color(0x81C784) : new Color(0xC8E6C9)).getRGB();
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The value of the islandsar.tiles.url property that points the app at this server. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/{zoom}/{y}/{x}";
    }

    /** The tile paths answered so far, in order. */
    public List<String> served() {
        return served;
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TileServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("-Dislandsar.tiles.url=" + server.getUrl());
    }
}
