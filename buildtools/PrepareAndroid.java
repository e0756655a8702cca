/*
 * Build step, run by exec-maven-plugin in generate-sources (java's single-file launch): does what the
 * Android Gradle plugin would. It unpacks the AARs that Maven copied to target/aars (classes into
 * target/classes, resources into target/aar-res with the fixes that Debian's aapt v1 needs), links all
 * resources with aapt against framework-res.apk into target/app.ap_, checks that aapt gave every
 * resource the id that src/main/java/.../R.java holds, writes each library's R class, and writes
 * Robolectric's test_config.properties.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    static final String APP_PACKAGE = "com.branetor.kbsintranett";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // The project root comes from the first argument, else the working directory; it is
        // normalized so the startsWith check in unzipClasses compares two normalized paths.
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);

        // Unpack each AAR: classes and bundled jars, resources, R.txt and its package name.
        Map<String, Set<String>> symbolsByPackage = new TreeMap<>();
        // Holds library resource roots in AAR order; each one is passed to aapt as another -S
        // after the app's own res.
        List<Path> libraryRes = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting fixes the unpack order, so when two AARs hold the same class file, the later
            // one in that order always replaces the earlier one.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = aarRes.resolve(name).resolve("res");
            // An AAR adds symbols only when both a manifest package and a non-blank R.txt are
            // found; otherwise it still adds its classes and resources.
            String pkg = null;
            String rTxt = "";
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unzipClasses(in, classes); }
                    } else if (n.startsWith("res/")) {
                        // The first path segment under res/ is the qualifier directory, such as
                        // values-v31 or drawable-hdpi.
                        String dir = n.split("/")[1];
                        Matcher v = Pattern.compile("-v(\\d+)$").matcher(dir);
                        // A directory whose name ends in a -v number above 29 is dropped, so
                        // values-v31 is skipped and values-v21 is kept; directories without that
                        // suffix always pass.
                        if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                        Path out = aarRes.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    } else if (n.equals("R.txt")) {
                        rTxt = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The package is taken from the first package="..." match in the raw
                        // manifest text.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // Several AARs that declare the same package share one symbol set.
            if (pkg != null && !rTxt.isBlank()) {
                Set<String> symbols = symbolsByPackage.computeIfAbsent(pkg, k -> new TreeSet<>());
                for (String line : rTxt.split("\n")) {
                    // An R.txt line has the form "int id foo 0x7f..."; fields 1 and 2 give the key
                    // "id foo", the same form parseR uses. The value field is dropped, because ids
                    // come from the linked package later.
                    String[] f = line.trim().split(" ");
                    // Lines with fewer than three fields, blank ones included, are ignored; the
                    // TreeSet drops duplicate symbols and keeps the output order stable.
                    if (f.length >= 3) symbols.add(f[1] + " " + f[2]);
                }
            }
            if (Files.isDirectory(res)) {
                // Rewriting happens before the directory is added, so aapt only ever reads the
                // rewritten files.
                fixResources(res);
                libraryRes.add(res);
            }
        }

        // Link the app's resources first, then every library's, into one package.
        Path aaptGen = target.resolve("aapt-r");
        // Clearing aapt-r first means the R.java read below can only come from this run of aapt.
        deleteTree(aaptGen);
        Files.createDirectories(aaptGen);
        // With -S, aapt scans the directories left to right and the first match wins, so the app's
        // src/main/res overrides a library resource with the same name. -m writes R.java under
        // package directories inside -J.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", aaptGen.toString(), "-F", target.resolve("app.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : libraryRes) { cmd.add("-S"); cmd.add(r.toString()); }
        // aapt's output goes straight to this process's console; a non-zero exit stops the build
        // before any R.java is read.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The path assumes the manifest declares APP_PACKAGE; if it declares another package, this
        // file is absent and reading it throws.
        Path aaptR = aaptGen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Every generated library R below takes its values from this one map, so all of them share
        // the ids of the single linked package.
        Map<String, String> linked = parseR(new String(Files.readAllBytes(aaptR), "UTF-8"));

        // R.java in src is the app's R: each of its values that has a resource must be the one aapt gave.
        String appR = new String(Files.readAllBytes(base.resolve("src/main/java").resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java")), "UTF-8");
        // A nested class is matched from its header up to a newline, four spaces and a brace, so
        // R.java must keep that indentation for its fields to be checked.
        Matcher cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(appR);
        List<String> mismatches = new ArrayList<>();
        while (cls.find()) {
            // Only non-final "public static int" fields with a decimal value are matched; arrays
            // and hex literals in R.java are not checked.
            Matcher f = Pattern.compile("public static int (\\w+) = (-?\\d+);").matcher(cls.group(2));
            while (f.find()) {
                String key = cls.group(1) + " " + f.group(1);
                String got = linked.get(key);
                // Long.decode reads aapt's hex and intValue narrows it to the same 32-bit int that
                // parseInt gives for the decimal, e.g. 0x7f010000 and 2130771968. Keys aapt did
                // not emit are skipped.
                if (got != null && Long.decode(got).intValue() != Integer.parseInt(f.group(2))) {
                    mismatches.add(key + ": R.java " + f.group(2) + ", aapt " + got);
                }
            }
        }
        // All disagreements are collected before failing, so one run reports every wrong id.
        if (!mismatches.isEmpty()) throw new IllegalStateException("R.java and the linked resources disagree:\n" + String.join("\n", mismatches));

        // Each library's R: its own symbols with the ids of the linked package.
        deleteTree(gen);
        for (Map.Entry<String, Set<String>> e : symbolsByPackage.entrySet()) {
            // The app's R lives in src, so symbols filed under the app package get no generated
            // class.
            if (e.getKey().equals(APP_PACKAGE)) continue;
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (String symbol : e.getValue()) {
                String value = linked.get(symbol);
                // android:lStar is renamed to an app attribute in fixResources; the index is the same.
                if (value == null && symbol.contains("_android_lStar")) value = linked.get(symbol.replace("_android_lStar", "_lStar"));
                // Symbols that aapt did not emit are left out, not given an invented value.
                if (value == null) continue;
                String[] tn = symbol.split(" ");
                // parseR returns styleable arrays as brace initializers, so a value starting with
                // { becomes an int[] field; any other value becomes int.
                String type = value.startsWith("{") ? "int[]" : "int";
                byType.computeIfAbsent(tn[0], k -> new StringBuilder())
                        .append("    public static ").append(type).append(' ').append(tn[1]).append(" = ").append(value).append(";\n");
            }
            // Fields are written without final, so they are not compile-time constants; nested
            // classes are sorted by type because byType is a TreeMap.
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : byType.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            src.append("}\n");
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.write(out, src.toString().getBytes("UTF-8"));
        }

        // Robolectric reads the binary resources from here.
        Path assets = target.resolve("assets");
        // The assets directory is created, even if empty, so the path written into the properties
        // exists.
        Files.createDirectories(assets);
        // Robolectric looks up com/android/tools/test_config.properties on the test classpath, and
        // test-classes is part of that classpath.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Manifest and resources point at the sources, while android_resource_apk points at the
        // package aapt has just linked.
        Files.write(config, ("android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_resources=" + base.resolve("src/main/res") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + target.resolve("app.ap_") + "\n").getBytes("UTF-8"));
    }

    /** "type name" to its value: a hex int or an int[] initializer in braces. */
    static Map<String, String> parseR(String src) {
        Map<String, String> map = new HashMap<>();
        // Class bodies are cut the same way as in main, so this relies on aapt indenting nested
        // classes by four spaces.
        Matcher cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(src);
        while (cls.find()) {
            // Matches both int and int[] fields; for arrays, the value runs from { to the first }.
            Matcher f = Pattern.compile("public static final int(\\[\\])? (\\w+)\\s*=\\s*(\\{[^}]*\\}|[^;]+);").matcher(cls.group(2));
            while (f.find()) map.put(cls.group(1) + " " + f.group(2), f.group(3).replaceAll("\\s+", " ").trim());
        }
        // Whitespace runs, newlines inside an array initializer included, collapse to single
        // spaces, so each value fits on one generated line.
        return map;
    }

    /** Rewrites what aapt v1 cannot read in a library's resources. */
    static void fixResources(Path res) throws IOException {
        List<Path> files;
        // The .xml files are listed once and walked twice: first to collect macros, then to
        // rewrite.
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // Macros from all files of one library share a map, so a reference in any file resolves; a
        // later definition of the same name replaces an earlier one.
        Map<String, String> macros = new HashMap<>();
        // Only macros whose body contains no nested tag match.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            String fixed = text;
            // A file counts as a values file when its parent directory name starts with values, as
            // in values-night.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // An <id name="x"/> declaration becomes the <item type="id" name="x"/> form.
                fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Macro definitions are removed only after their bodies were collected in the
                // first pass.
                fixed = macro.matcher(fixed).replaceAll("");
                // A format on an android: attribute is dropped whether it comes after or before
                // name, e.g. <attr format="color" name="android:textColor"> becomes <attr
                // name="android:textColor">.
                fixed = fixed.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                fixed = fixed.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                // The reference becomes a local lStar attr; main maps the library's _android_lStar
                // styleable names to the _lStar ones this produces.
                fixed = fixed.replace("<attr name=\"android:lStar\"/>", "<attr name=\"lStar\"/>");
                // A percentage dimen becomes a fraction item, e.g. <dimen name="a">50%</dimen>
                // turns into <item type="dimen" name="a" format="fraction">50%</item>.
                fixed = fixed.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
            } else {
                // Outside values, @id/ becomes @+id/, which declares the id where it is used, so
                // an id defined nowhere else still links.
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            // Up to five rounds let a macro whose body names another macro resolve; unknown names
            // stay as written.
            for (int i = 0; i < 5 && fixed.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(fixed);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                fixed = sb.toString();
            }
            // Only changed files are written back, so untouched files keep their contents and
            // timestamps.
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
    }

    /**
     * Copies a jar's entries into classes and replaces existing files; the wrapping stream is not
     * closed here, because the caller's try closes the underlying stream.
     */
    static void unzipClasses(InputStream jar, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Directories are skipped, and so is META-INF, except for META-INF/services, so
            // service registrations still reach the classpath.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")) continue;
            Path out = classes.resolve(e.getName()).normalize();
            // An entry whose normalized path falls outside classes, such as ../x.class, is
            // skipped.
            if (!out.startsWith(classes)) continue;
            Files.createDirectories(out.getParent());
            // Files.copy reads the ZipInputStream only up to the end of the current entry.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A missing directory is a no-op.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order lists children before their parents, so each directory is empty
            // by the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
