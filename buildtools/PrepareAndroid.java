/*
 * Unpacks the AAR files named in a path-separated list file. The class files of each AAR's jars
 * are merged into one shared classes folder, and each AAR's res tree is copied into a folder of
 * its own. While scanning, main records which AARs have a non-empty R.txt and a package attribute
 * in their manifest. After every AAR has been read, one aapt package command is built from the
 * app's manifest, res and optional assets, the extracted res folders and those packages, and it
 * runs once. unzip only expands a single jar stream for main, and a non-zero aapt exit throws.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by maven-antrun): Maven puts no AAR on a class path, so this unpacks every AAR
 * that the build resolved, gathers their classes into one folder for javac and surefire, and runs
 * Debian's aapt once over the app's resources and the AARs' resources. aapt writes the R classes of
 * the app and of every library with resources, and the resource apk that Robolectric reads.
 *
 * Arguments: aars.txt classes-dir aar-res-dir app-main-dir framework-res.apk r-sources-dir res-apk
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        // The list is split on File.pathSeparator (':' on Unix, ';' on Windows). An empty file
        // gives zero AARs, where split would otherwise yield one empty path that ZipFile cannot
        // open.
        String list = Files.readString(Paths.get(args[0])).trim();
        Path classes = Paths.get(args[1]);
        Path aarRes = Paths.get(args[2]);
        Path appMain = Paths.get(args[3]);
        Files.createDirectories(classes);
        Files.createDirectories(aarRes);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (String aar : list.isEmpty() ? new String[0] : list.split(java.io.File.pathSeparator)) {
            // Every ".aar" in the file name is removed, so "appcompat-1.6.1.aar" unpacks into
            // aarRes/appcompat-1.6.1. Two AARs with the same file name would share one folder.
            String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
            Path out = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                boolean hasR = false;
                String manifestPackage = null;
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Jars from every AAR expand into the same classes folder, and
                    // REPLACE_EXISTING lets a later jar overwrite a class of the same path from an
                    // earlier one.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unzip(in, classes);
                        }
                    } else if (n.startsWith("res/")) {
                        // The entry name already starts with "res/", so files land under out/res,
                        // the folder checked after the loop.
                        Path target = out.resolve(n);
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (n.equals("R.txt")) {
                        // An R.txt of size zero, or of unknown size (-1), counts as having no
                        // resources.
                        hasR = e.getSize() > 0;
                    } else if (n.equals("AndroidManifest.xml")) {
                        try (InputStream in = zip.getInputStream(e)) {
                            // The manifest is read as text and the first package="..." match wins,
                            // so this needs a plain-text XML manifest.
                            Matcher m = pkg.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            if (m.find()) manifestPackage = m.group(1);
                        }
                    }
                }
                // Only AARs that had at least one file under res/ add a -S folder.
                if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
                // Both conditions must hold for a package to be added. The LinkedHashSet drops
                // repeated packages and keeps first-seen order for --extra-packages.
                if (hasR && manifestPackage != null) packages.add(manifestPackage);
            }
        }
        // The R source folder must exist before aapt writes into it through -J.
        Files.createDirectories(Paths.get(args[5]));
        // -f lets aapt overwrite earlier output, and -m puts the R sources into package folders.
        // --auto-add-overlay lets the later -S folders add resources that the app's res lacks. The
        // app's res is passed first, so its resources win over same-named library ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", appMain.resolve("AndroidManifest.xml").toString(),
                "-S", appMain.resolve("res").toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        if (Files.isDirectory(appMain.resolve("assets"))) {
            cmd.add("-A");
            cmd.add(appMain.resolve("assets").toString());
        }
        // args[4] is the framework resource apk given to -I. The packages are joined with ':', so
        // aapt also writes an R class for each of them, and -F names the resource apk.
        cmd.addAll(List.of("-I", args[4], "--extra-packages", String.join(":", packages),
                "-J", args[5], "-F", args[6]));
        // inheritIO sends aapt's output to the build log. The build fails with the full command
        // line when the exit code is not zero.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }
    }

    /**
     * Reads the jar straight from the AAR entry's stream, without writing the jar itself to disk.
     */
    private static void unzip(InputStream jar, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            // Every jar carries its own META-INF/MANIFEST.MF, so these are skipped rather than
            // overwritten one after another.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path target = dir.resolve(e.getName()).normalize();
            // After normalize, an entry name that climbs out of dir with ".." no longer starts
            // with dir and is skipped.
            if (!target.startsWith(dir)) continue;
            Files.createDirectories(target.getParent());
            // Copying from zin reads only up to the end of the current entry, so the loop can move
            // on to the next one.
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
