// Stand-in for the camera (a device), not part of the app: the camera's memory card, a real folder.
// Camera paths are "/" + the path under the folder: photos and videos under /DCIM/100MEDIA/, master-learn
// templates under /MISC/TEMPLATE/ (15 characters, the prefix the app cuts with substring(15)).
package com.syvolin.standin.camera;

import javax.imageio.*;
import javax.imageio.stream.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.stream.*;

final class CameraCard {
    static final String MEDIA_DIR = "DCIM/100MEDIA", ML_DIR = "MISC/TEMPLATE";
    /** Sample files get dates from 2016-11-18 10:00 (camera wall time, read as GMT) back, one day apart. */
    private static final long SAMPLE_NEWEST = 1479463200L;

    final File root;

    CameraCard(File root) {
        this.root = root;
    }

    /** Copies the sample card into the working folder unless it already holds a card. */
    void fillFrom(File sample) throws IOException {
        if (new File(root, "DCIM").isDirectory()) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(sample.toPath())) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        List<String> bases = new ArrayList<>(files.stream().map(p -> base(p.getFileName().toString())).collect(Collectors.toCollection(TreeSet::new)));
        for (Path p : files) {
            Path to = root.toPath().resolve(sample.toPath().relativize(p).toString());
            Files.createDirectories(to.getParent());
            Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            to.toFile().setLastModified((SAMPLE_NEWEST - (bases.size() - 1 - bases.indexOf(base(p.getFileName().toString()))) * 86400L) * 1000L);
        }
        new File(root, ML_DIR).mkdirs();
    }

    /** The file of a camera path, or null when it is missing or outside the card. */
    File resolve(String path) {
        if (path == null || path.contains("..")) return null;
        File f = new File(root, path.startsWith("/") ? path.substring(1) : path);
        return f.isFile() ? f : null;
    }

    String pathOf(File f) {
        return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** Photos and videos, newest first; a RAW+JPEG pair is one entry (its JPG). */
    List<File> media() throws IOException {
        try (Stream<Path> s = Files.walk(new File(root, "DCIM").toPath())) {
            return s.map(Path::toFile).filter(f -> f.isFile() && ext(f).matches("JPG|MP4|MOV|DNG") && !(ext(f).equals("DNG") && sibling(f, "JPG") != null))
                    .sorted(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed()).collect(Collectors.toList());
        }
    }

    /** GetFileList's filetype: video, raw, rawJpeg, or jpg (any other value reads as a plain image). */
    static String type(File f) {
        String ext = ext(f);
        return ext.matches("MP4|MOV") ? "video" : ext.equals("DNG") ? "raw" : sibling(f, "DNG") != null ? "rawJpeg" : "jpg";
    }

    List<File> templates() {
        File[] files = new File(root, ML_DIR).listFiles((d, n) -> n.toUpperCase(Locale.ROOT).endsWith(".JPG"));
        List<File> out = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        out.sort(null);
        return out;
    }

    /** A new media file name, numbered after the highest number on the card. */
    File newMedia(String ext) throws IOException {
        int max = 0;
        for (File f : media()) {
            String digits = base(f.getName()).replaceAll("\\D", "");
            if (!digits.isEmpty()) max = Math.max(max, Integer.parseInt(digits));
        }
        return new File(root, MEDIA_DIR + String.format(Locale.ROOT, "/IMG_%04d.%s", max + 1, ext));
    }

    static File sibling(File f, String ext) {
        File s = new File(f.getParentFile(), base(f.getName()) + "." + ext);
        return s.isFile() ? s : null;
    }

    static String ext(File f) {
        String n = f.getName();
        return n.substring(n.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
    }

    static String base(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** The camera's clock: local wall time counted as if it were UTC (as the app's BLE time sync sets it). */
    static long wallClockMillis() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }

    /** Pixel size read from the image header, or null when it is no image ImageIO knows. */
    static int[] size(File f) {
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (!it.hasNext()) return null;
            ImageReader r = it.next();
            r.setInput(in);
            try {
                return new int[]{r.getWidth(0), r.getHeight(0)};
            } finally {
                r.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The image as a JPEG no larger than max pixels a side (the file itself when it already is one). */
    static byte[] jpeg(File f, int max) throws IOException {
        int[] size = size(f);
        if (size == null) return null;
        if (ext(f).equals("JPG") && size[0] <= max && size[1] <= max) return Files.readAllBytes(f.toPath());
        BufferedImage src = ImageIO.read(f);
        double scale = Math.min(1.0, Math.min((double) max / src.getWidth(), (double) max / src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", buf);
        return buf.toByteArray();
    }
}
