package imagesearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Wikimedia Commons API (https://commons.wikimedia.org/w/api.php, asked by
 * WikimediaImageSearch) and for the server of its image files, on localhost. For
 * generator=search&amp;gsrsearch=File:&lt;words&gt; it answers, in the API's XML form, with the
 * files of a folder whose names hold every word ('_' and ' ' alike, case ignored), and it serves
 * those files under /images/. Plain sockets: com.sun.net.httpserver answers 400 to the raw '|' of
 * the app's query (iiprop=url|extmetadata).
 * Start by hand: java stubs/imagesearch/ImageSearchServer.java [port [folder]]
 * (defaults 8080, stubs/imagesearch/images), then run the app with the printed property.
 */
public class ImageSearchServer {
    private final ServerSocket socket;
    private final File folder;

    private ImageSearchServer(ServerSocket socket, File folder) {
        this.socket = socket;
        this.folder = folder;
    }

    /** Port 0 takes a free port; the server runs on its own thread until close(). */
    public static ImageSearchServer start(int port, File folder) throws IOException {
        ImageSearchServer server = new ImageSearchServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), folder);
        new Thread(server::serve, "imagesearch").start();
        return server;
    }

    /** The value of the islandsar.imagesearch.url property that points the app at this server. */
    public String getUrl() {
        return "http://localhost:" + socket.getLocalPort() + "/w/api.php";
    }

    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String target = in.readLine().split(" ")[1];
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                }
                String status = "200 OK", type = "text/xml; charset=utf-8";
                byte[] body;
                if (target.startsWith("/images/")) {
                    File file = find(URLDecoder.decode(target.substring(8), "UTF-8"));
                    body = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
                    status = file == null ? "404 Not Found" : status;
                    // Every file is sent as image/jpeg, whatever its kind.
                    type = "image/jpeg";
                } else {
                    // Every parameter but gsrsearch is ignored: the answer is always XML, and ii
                    // carries only url. The Commons API answers JSON for format=json and adds
                    // extmetadata when iiprop asks for it.
                    body = answer(param(target, "gsrsearch")).getBytes(StandardCharsets.UTF_8);
                }
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } catch (IOException | RuntimeException e) {
                // a closed server socket ends the loop; a bad request just loses its connection
            }
        }
    }

    private static String param(String target, String name) throws IOException {
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private String[] files() {
        String[] names = folder.list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }

    /** As on Commons, '_' and ' ' are the same in a file name. */
    private File find(String name) {
        for (String file : files()) {
            if (file.replace(' ', '_').equals(name.replace(' ', '_'))) {
                return new File(folder, file);
            }
        }
        return null;
    }

    private String answer(String search) {
        Set<String> words = words(search.replaceFirst("^File:", ""));
        StringBuilder pages = new StringBuilder();
        for (String file : files()) {
            if (words(file).containsAll(words)) {
                String name = xml(file);
                pages.append("<page ns=\"6\" title=\"File:").append(name.replace('_', ' '))
                        .append("\" imagerepository=\"local\"><imageinfo><ii url=\"http://localhost:")
                        .append(socket.getLocalPort()).append("/images/").append(name).append("\"/></imageinfo></page>");
            }
        }
        return "<?xml version=\"1.0\"?><api batchcomplete=\"\">"
                + (pages.length() == 0 ? "" : "<query><pages>" + pages + "</pages></query>") + "</api>";
    }

    private static Set<String> words(String text) {
        return new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        ImageSearchServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/imagesearch/images"));
        System.out.println("-Dislandsar.imagesearch.url=" + server.getUrl());
    }
}
