/*
 * Runs once per build from main, in a fixed order: class jars are unpacked, resource folders are
 * extracted, aapt is run, and the Robolectric properties are written. Each stage can be skipped or
 * is cheap when its inputs are unchanged. Files under target/aar record what earlier runs did:
 * classes.stamp holds the two AAR lists, one .done marker per extracted AAR, and aapt.stamp holds
 * the last aapt command line. The class rewrite flows through unpackAll, unpackJar and toSupport,
 * and changes only text constants, so class file layout and constant pool indices stay put. The
 * helper methods share no state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by exec-maven-plugin at generate-sources (see pom.xml): Maven puts no AAR on a
 * class path, so this unpacks each AAR's classes.jar and libs/*.jar into target/classes (AARs only
 * the tests need into target/test-classes), runs aapt over src/main/res and the AARs' res to make
 * the R classes and target/android/resources.ap_, and writes Robolectric's test_config.properties.
 *
 * Usage: java tools/AarPrep.java BASEDIR AAPT FRAMEWORK_RES_APK EXTRA_R_PACKAGES
 * Reads target/aar/main.txt and target/aar/test.txt (maven-dependency-plugin build-classpath).
 */
public class AarPrep {

    /**
     * Finds the first package="..." attribute anywhere in the manifest text; for package="a.b"
     * group 1 is a.b.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    /**
     * The permissions library is built on androidx, the SDK on the support library, and the two appcompats cannot
     * share one resource table (same layouts and styles, each naming its own classes). As Jetifier's reverse mode
     * does, the main AARs' classes are pointed at the support library's.
     */
    private static final String[][] TO_SUPPORT = {
            {"androidx/appcompat/app/", "android/support/v7/app/"},
            {"androidx/fragment/app/", "android/support/v4/app/"},
            {"androidx/core/app/", "android/support/v4/app/"},
            {"androidx/core/content/", "android/support/v4/content/"},
            {"androidx/annotation/", "android/support/annotation/"},
            {"androidx/savedstate/SavedStateRegistryOwner", "android/arch/lifecycle/LifecycleOwner"}};

    /** Bytes after the tag of each kind of constant pool entry but text (1), by tag. */
    private static final int[] CONSTANT_SIZE = {0, 0, 0, 4, 4, 8, 8, 2, 2, 4, 4, 4, 4, 0, 0, 3, 2, 4, 4, 2, 2};

    /**
     * Expects exactly four arguments in this order; fewer makes the array reads below throw before
     * anything is written.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String aapt = args[1];
        String frameworkRes = args[2];
        String extraPackages = args[3];

        Path target = base.resolve("target");
        Path aarDir = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");

        List<Path> mainAars = readList(aarDir.resolve("main.txt"));
        List<Path> testAars = new ArrayList<>(readList(aarDir.resolve("test.txt")));
        // An AAR on both lists stays only in the main list, so it is unpacked once, into
        // target/classes, with the support-library rewrite.
        testAars.removeAll(mainAars);

        // Classes: reverse Maven order, so the first copy of a duplicated class wins as on a class path.
        String stamp = mainAars + "\n" + testAars;
        // The stamp is just the two lists' text; a changed order or a changed entry forces a full
        // unpack.
        Path classesStamp = aarDir.resolve("classes.stamp");
        // The two directory checks catch an output folder that was cleaned while the stamp
        // survived.
        if (!stamp.equals(readString(classesStamp)) || !Files.isDirectory(classes.resolve("android"))
                || !Files.isDirectory(testClasses.resolve("androidx"))) {
            unpackAll(mainAars, classes, true);
            unpackAll(testAars, testClasses, false);
            // The stamp is written only after both unpacks finish, so an unpack that throws is
            // repeated on the next run.
            Files.write(classesStamp, stamp.getBytes(StandardCharsets.UTF_8));
            System.out.println("[AarPrep] unpacked " + mainAars.size() + " AARs into target/classes, "
                    + testAars.size() + " into target/test-classes");
        }

        // Resources of each main AAR (Maven order); none is androidx's (see TO_SUPPORT).
        List<Path> resDirs = new ArrayList<>();
        // src/main/res comes first, and the AAR folders follow in Maven order; each becomes one -S
        // argument in that order.
        Path mainRes = base.resolve("src/main/res");
        if (Files.isDirectory(mainRes)) {
            resDirs.add(mainRes);
        }
        for (Path aar : mainAars) {
            // A null result means the AAR has no res/ entries, so it adds no -S argument.
            Path res = extractRes(aar, aarDir.resolve("res"));
            if (res != null) {
                resDirs.add(res);
            }
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path assets = base.resolve("src/main/assets");
        Path rDir = target.resolve("generated-sources/r");
        Path apk = target.resolve("android/resources.ap_");

        List<String> cmd = new ArrayList<>(Arrays.asList(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", rDir.toString(), "-F", apk.toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.add("--extra-packages");
        cmd.add(extraPackages);

        // aapt runs again only when an input changed since its last output.
        Path aaptStamp = aarDir.resolve("aapt.stamp");
        // Each argument is part of the key, including the hashed AAR resource folder names, so
        // adding, removing or moving an AAR changes the key and forces a rerun.
        String aaptKey = String.join(" ", cmd);
        // Only the manifest, src/main/res and assets are timed. For example, a layout edited after
        // resources.ap_ was written makes newest exceed the apk time.
        long newest = Math.max(newestTime(manifest), Math.max(newestTime(mainRes), newestTime(assets)));
        if (aaptKey.equals(readString(aaptStamp)) && Files.exists(apk) && Files.isDirectory(rDir)
                && Files.getLastModifiedTime(apk).toMillis() >= newest) {
            System.out.println("[AarPrep] resources up to date");
        } else {
            // Clearing the R output first stops R classes of packages no longer generated from
            // lingering.
            deleteTree(rDir);
            Files.createDirectories(rDir);
            Files.createDirectories(apk.getParent());
            // Removing the stamp before running means a failed or interrupted aapt leaves no
            // matching key behind.
            Files.deleteIfExists(aaptStamp);
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            int rc = p.waitFor();
            if (rc != 0) {
                System.err.println("[AarPrep] aapt failed (" + rc + "): " + aaptKey);
                // Exits with aapt's own status, which fails the Maven step.
                System.exit(rc);
            }
            Files.write(aaptStamp, aaptKey.getBytes(StandardCharsets.UTF_8));
        }

        // Robolectric's configuration, as the Android Gradle plugin would write it.
        Properties config = new Properties();
        config.setProperty("android_resource_apk", apk.toString());
        config.setProperty("android_merged_manifest", manifest.toString());
        // When the manifest has no package attribute, this is an empty string.
        config.setProperty("android_custom_package", readPackage(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8)));
        config.setProperty("android_merged_assets", assets.toString());
        // The file goes under test-classes so it is on the test class path as a resource.
        Path configFile = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(configFile.getParent());
        try (Writer w = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
            config.store(w, "written by tools/AarPrep.java");
        }
    }

    /**
     * Entries are split on the platform path separator (':' or ';'); blank parts are skipped, so
     * an empty file yields an empty list.
     */
    private static List<Path> readList(Path file) throws IOException {
        List<Path> result = new ArrayList<>();
        String text = readString(file);
        if (text == null) {
            throw new IOException(file + " is missing: run through Maven (mvn compile)");
        }
        for (String part : text.trim().split(java.io.File.pathSeparator)) {
            if (!part.trim().isEmpty()) {
                result.add(Paths.get(part.trim()));
            }
        }
        return result;
    }

    /**
     * Returns null for a missing file, so callers can tell an absent stamp from an empty one.
     */
    private static String readString(Path file) throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
    }

    /**
     * Later writes overwrite earlier ones. With the list [A, B] and X.class in both, B is written
     * first and A last, so A's copy is kept.
     */
    private static void unpackAll(List<Path> aars, Path out, boolean toSupport) throws IOException {
        List<Path> reversed = new ArrayList<>(aars);
        Collections.reverse(reversed);
        for (Path aar : reversed) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unpackJar(in, out, toSupport);
                        }
                    }
                }
            }
        }
    }

    private static void unpackJar(InputStream jar, Path out, boolean toSupport) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(jar)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String name = e.getName();
                // Jar manifests and signature files are left out of the merged class folder.
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith(".SF")
                        || name.endsWith(".RSA") || name.endsWith(".DSA")) {
                    continue;
                }
                // Entries whose normalized path leaves the output folder, such as ../x.class, are
                // dropped.
                Path file = out.resolve(name).normalize();
                if (!file.startsWith(out)) {
                    continue;
                }
                Files.createDirectories(file.getParent());
                byte[] data = readAll(zin);
                // ISO-8859-1 maps each byte to one char, so this is a raw byte search. Classes
                // without the bytes "androidx/" skip parsing and are written as read.
                if (toSupport && name.endsWith(".class")
                        && new String(data, StandardCharsets.ISO_8859_1).contains("androidx/")) {
                    data = toSupport(data);
                }
                Files.write(file, data);
            }
        }
    }

    /** The class file with the androidx names of TO_SUPPORT in its constant pool replaced by the support library's. */
    private static byte[] toSupport(byte[] classFile) throws IOException {
        // The layout read here is an 8-byte header, then the u2 constant pool count, then entries
        // numbered 1 to count-1.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(classFile));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(classFile.length);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(in.readLong()); // magic and version
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            if (tag == 1) {
                // readUTF and writeUTF use the length-prefixed modified UTF-8 that class files
                // use, so a replacement that changes the length gets a correct new prefix.
                String text = in.readUTF();
                // Plain substring replacement in table order, so descriptors match too. For
                // example, Landroidx/core/app/NotificationCompat; becomes
                // Landroid/support/v4/app/NotificationCompat;.
                for (String[] names : TO_SUPPORT) {
                    text = text.replace(names[0], names[1]);
                }
                out.writeUTF(text);
            } else {
                // The tag indexes the size table. For example, tag 10 copies 4 bytes and tag 15
                // copies 3; a tag beyond the table throws.
                byte[] entry = new byte[CONSTANT_SIZE[tag]];
                in.readFully(entry);
                out.write(entry);
                // a long or a double takes two slots
                i += tag == 5 || tag == 6 ? 1 : 0;
            }
        }
        // The fields, methods and attributes refer to pool entries by index; the entry count is
        // unchanged, so these bytes are copied without edits.
        copy(in, out);
        return bytes.toByteArray();
    }

    /** Extracts the AAR's res/ once; returns null for an AAR without resources. */
    private static Path extractRes(Path aar, Path resRoot) throws IOException {
        // Also read when already extracted, because the archive is still scanned to learn whether
        // it has any res/ entry.
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            // Two AARs may share a file name (android.arch core and lifecycle runtime-1.1.1.aar).
            String dirName = aar.getFileName().toString().replaceAll("\\.aar$", "")
                    + "-" + Integer.toHexString(aar.toAbsolutePath().toString().hashCode());
            Path dir = resRoot.resolve(dirName);
            Path done = resRoot.resolve(dirName + ".done");
            boolean hasRes = false;
            // A .done marker is written only after every file has been copied, so an interrupted
            // extraction lacks it and is redone in full.
            boolean fresh = Files.exists(done);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                if (!name.startsWith("res/") || e.isDirectory()) {
                    continue;
                }
                hasRes = true;
                if (fresh) {
                    // When already extracted, the first res/ file is enough to confirm resources
                    // exist.
                    break;
                }
                Path file = dir.resolve(name).normalize();
                if (!file.startsWith(dir)) {
                    continue;
                }
                Files.createDirectories(file.getParent());
                try (InputStream in = zip.getInputStream(e); OutputStream o = Files.newOutputStream(file)) {
                    copy(in, o);
                }
            }
            // No marker is written for a resource-less AAR, so it is rescanned on each run.
            if (!hasRes) {
                return null;
            }
            if (!fresh) {
                Files.write(done, new byte[0]);
            }
            // Entries kept their res/ prefix, so the aapt folder is one level below dir.
            return dir.resolve("res");
        }
    }

    private static String readPackage(String manifestXml) {
        Matcher m = PACKAGE.matcher(manifestXml);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Returns 0 for a missing path. A plain file walks to itself, and a folder includes itself and
     * every descendant.
     */
    private static long newestTime(Path path) throws IOException {
        if (!Files.exists(path)) {
            return 0;
        }
        try (Stream<Path> s = Files.walk(path)) {
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    /**
     * Reverse order sorts a/b before a, so each folder is already empty when it is deleted.
     */
    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Stops on -1 at end of stream. A 0 would also stop it, but read returns 0 only for an empty
     * buffer.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
