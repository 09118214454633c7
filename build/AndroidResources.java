/*
 * Runs once per build, and its steps must go in this order. It clears target/aar-res and
 * target/generated-sources/r. It unpacks every AAR, so that each library's res folder is on the
 * aapt command. It runs aapt and reads the R.txt that aapt writes into target. It writes one R per
 * library from that R.txt. Last, it writes the Robolectric config. The map libraryRTxt carries
 * state between steps: unpack fills it with each library's package and symbols, and writeR later
 * reads it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build (run as a single-file program): unpacks the AARs that
 * Maven resolved (classes to target/classes, or target/test-classes for test-only ones, resources
 * aside), runs aapt over the app's and the libraries' resources (R.java and target/resources.ap_),
 * writes each library's R from its R.txt with the app's ids, and tells Robolectric where the
 * resources are.
 * Arguments: the target folder, framework-res.apk.
 */
public class AndroidResources {
    /**
     * Captures the value of the first package="..." attribute in the manifest text.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // The path is made absolute so that getParent gives the project folder; a bare relative
        // "target" would have no parent.
        Path target = Path.of(args[0]).toAbsolutePath();
        Path root = target.getParent();
        Path aarRes = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        // Both trees are rebuilt from scratch, so files from an AAR no longer on the classpath
        // don't linger.
        deleteTree(aarRes);
        deleteTree(gen);
        Files.createDirectories(gen);

        List<String> aars = readClasspath(target.resolve("aars.txt"));
        // The set drops duplicates and keeps order, and removeAll drops any AAR already unpacked
        // as a main dependency.
        Set<String> testAars = new LinkedHashSet<>(readClasspath(target.resolve("test-aars.txt")));
        testAars.removeAll(aars);

        // The app's own res comes first among the -S folders, and aapt gives the first match
        // precedence over the library folders added later.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", root.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[1], "-S", root.resolve("src/main/res").toString()));
        Map<String, String> libraryRTxt = new HashMap<>();
        int n = 0;
        for (String aar : aars) {
            // Each AAR gets its own numbered folder, so same-named resource files from different
            // libraries don't overwrite each other.
            Path res = aarRes.resolve(String.valueOf(n++));
            unpack(Path.of(aar), target.resolve("classes"), res, libraryRTxt);
            if (Files.isDirectory(res.resolve("res"))) {
                command.add("-S");
                command.add(res.resolve("res").toString());
            }
        }
        // With no res folder and no map, a test AAR adds only its classes to test-classes.
        for (String aar : testAars) unpack(Path.of(aar), target.resolve("test-classes"), null, null);

        Path assets = root.resolve("src/main/assets");
        if (Files.isDirectory(assets)) command.addAll(List.of("-A", assets.toString()));
        // R.java goes under gen, the packaged resources go to resources.ap_, and R.txt goes into
        // target, where the next loop reads it.
        command.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", target.toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A nonzero exit stops the build before any stale R.txt is read.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            // Splits an R.txt line into four fields, e.g. "int string app_name 0x7f0b0000" is
            // keyed "string app_name" to "0x7f0b0000". A styleable line keeps its whole "{ ... }"
            // list as the value.
            String[] p = line.split(" ", 4);
            ids.put(p[1] + " " + p[2], p[3]);
        }
        for (Map.Entry<String, String> e : libraryRTxt.entrySet()) {
            // No R is written for this one package.
            if (e.getKey().equals("com.melnerex.islandsar")) continue;
            writeR(e.getKey(), e.getValue(), ids, gen);
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Under test-classes the file is on the test classpath at the path where Robolectric looks
        // for the resource APK.
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n");
    }

    static List<String> readClasspath(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        // A missing list file means no AARs of that kind.
        if (!Files.exists(file)) return list;
        for (String s : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
            // The text is trimmed and split on the platform path separator, and empty pieces are
            // skipped, so an empty file yields an empty list.
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    /** Copies the AAR's classes (and libs/*.jar) into classes and its res/ into res; returns its package. */
    static String unpack(Path aar, Path classes, Path res, Map<String, String> rTxt) throws IOException {
        String pkg = null;
        String symbols = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The inner stream reads the nested jar from the outer stream's current entry.
                    // It isn't closed, because closing it would also close the AAR stream.
                    unzipJar(new ZipInputStream(zip), classes);
                } else if (res != null && name.startsWith("res/")) {
                    byte[] data = zip.readAllBytes();
                    // Only XML is rewritten; images and other files are copied byte for byte.
                    if (name.endsWith(".xml")) data = fixup(name, data);
                    // The entry name keeps its "res/" prefix, so files land in res/res/..., the
                    // folder that main checks for.
                    Path out = res.resolve(name);
                    Files.createDirectories(out.getParent());
                    Files.write(out, data);
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (name.equals("R.txt")) {
                    symbols = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Only an AAR with a package and a non-blank R.txt is recorded; a later AAR with the same
        // package replaces the earlier entry.
        if (rTxt != null && pkg != null && symbols != null && !symbols.isBlank()) rTxt.put(pkg, symbols);
        return pkg;
    }

    static void unzipJar(ZipInputStream jar, Path classes) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Only .class files are copied out of the jar.
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.write(out, readAll(jar));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The few spellings of newer AAR resources that aapt v1 does not accept. */
    static byte[] fixup(String name, byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        // The prefix also matches qualified folders such as res/values-v21. For example, <id
        // name="foo"/> becomes <item type="id" name="foo"/>, and an android: attr loses its
        // format.
        if (name.startsWith("res/values")) {
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
        } else {
            // In layouts and other XML, every "@id/x" becomes "@+id/x", so aapt creates the id
            // even if no values file declares it.
            s = s.replace("\"@id/", "\"@+id/");
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Writes pkg.R with the ids aapt gave the app for each symbol of the library's R.txt. */
    static void writeR(String pkg, String symbols, Map<String, String> ids, Path gen) throws IOException {
        // Sorted by kind, so the nested classes come out in a stable order.
        Map<String, StringBuilder> types = new java.util.TreeMap<>();
        for (String line : symbols.split("\n")) {
            // trim removes a trailing \r from CRLF lines before the line is split.
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            String value = ids.get(p[1] + " " + p[2]);
            // A symbol the app's R.txt lacks is left out, so the library R holds only ids that
            // aapt assigned.
            if (value == null) continue;
            // Yields, e.g., "public static int app_name = 0x7f0b0000;", or for a styleable "public
            // static int[] Foo = new int[] { ... };".
            types.computeIfAbsent(p[1], t -> new StringBuilder())
                    .append("        public static ").append(p[0]).append(' ').append(p[2])
                    .append(" = ").append(p[0].equals("int[]") ? "new int[] " : "").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            java.append("    public static final class ").append(t.getKey()).append(" {\n")
                    .append(t.getValue()).append("    }\n");
        }
        java.append("}\n");
        // A package such as com.example.lib maps to gen/com/example/lib/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order visits children before their folders, so each folder is already empty
            // when it is deleted.
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
