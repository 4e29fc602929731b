/* Shared helper of the stand-ins (not part of any host): the folders named by the system properties
 * c5video.media / c5video.dlna / c5video.cloud, the video files in them, and what an MP4 header tells of
 * them (duration, frame size), as a media scanner would. */
package com.galdador.stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class VideoFiles {
    private static final String[][] TYPES = {
        { "mp4", "video/mp4" }, { "m4v", "video/mp4" }, { "3gp", "video/3gpp" }, { "3g2", "video/3gpp2" },
        { "mkv", "video/x-matroska" }, { "webm", "video/webm" }, { "avi", "video/avi" },
        { "mov", "video/quicktime" }, { "wmv", "video/x-ms-wmv" }, { "asf", "video/x-ms-asf" },
        { "flv", "video/x-flv" }, { "ts", "video/mp2ts" }, { "mpg", "video/mpeg" }, { "mpeg", "video/mpeg" }
    };

    private VideoFiles() {
    }

    /** The folder named by the system property, or null when it is unset or not a folder. */
    public static File folder(String property) {
        String path = System.getProperty(property);
        if (path == null || path.length() == 0) {
            return null;
        }
        File dir = new File(path).getAbsoluteFile();
        return dir.isDirectory() ? dir : null;
    }

    public static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The video MIME type for the file name, or null when it is not a video. */
    public static String mimeType(String name) {
        String ext = extension(name);
        for (String[] type : TYPES) {
            if (type[0].equals(ext)) {
                return type[1];
            }
        }
        return null;
    }

    public static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** Video files and sub folders of dir, sorted by name. */
    public static List<File> children(File dir, boolean folders) {
        List<File> result = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isHidden()) {
                continue;
            }
            if (folders ? f.isDirectory() : (f.isFile() && mimeType(f.getName()) != null)) {
                result.add(f);
            }
        }
        return result;
    }

    /** Every video file under dir (sub folders first by name). */
    public static List<File> allVideos(File dir) {
        List<File> result = new ArrayList<File>();
        if (dir != null) {
            for (File sub : children(dir, true)) {
                result.addAll(allVideos(sub));
            }
            result.addAll(children(dir, false));
        }
        return result;
    }

    /** The path of f relative to root with '/' separators. */
    public static String relativePath(File root, File f) {
        String r = root.getAbsolutePath();
        String p = f.getAbsolutePath();
        return p.length() > r.length() ? p.substring(r.length() + 1).replace(File.separatorChar, '/') : "";
    }

    /** root/relative when it stays inside root and exists, else null. */
    public static File resolve(File root, String relative) {
        if (root == null || relative == null) {
            return null;
        }
        try {
            File f = new File(root, relative).getCanonicalFile();
            String r = root.getCanonicalPath();
            if ((f.getPath().equals(r) || f.getPath().startsWith(r + File.separator)) && f.exists()) {
                return f;
            }
        } catch (IOException e) {
            // not a usable path
        }
        return null;
    }

    /** Duration in ms and frame width/height from an MP4/QuickTime header; zeros when unknown. */
    public static long[] probe(File file) {
        long[] result = new long[3];
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "r");
            long[] moov = findBox(in, 0, in.length(), "moov");
            if (moov != null) {
                long[] mvhd = findBox(in, moov[0], moov[1], "mvhd");
                if (mvhd != null) {
                    in.seek(mvhd[0]);
                    int version = in.readUnsignedByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : (in.readInt() & 0xffffffffL);
                    result[0] = timescale > 0 ? duration * 1000 / timescale : 0;
                }
                long pos = moov[0];
                long[] trak;
                while (result[1] == 0 && (trak = findBox(in, pos, moov[1], "trak")) != null) {
                    long[] tkhd = findBox(in, trak[0], trak[1], "tkhd");
                    if (tkhd != null) {
                        in.seek(tkhd[0]);
                        int version = in.readUnsignedByte();
                        in.skipBytes(3 + (version == 1 ? 32 : 20) + 52);
                        result[1] = in.readInt() >>> 16;
                        result[2] = in.readInt() >>> 16;
                    }
                    pos = trak[1];
                }
            }
        } catch (IOException e) {
            // not an MP4 file: nothing known
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return result;
    }

    /** {content start, box end} of the first box of the type between start and end, or null. */
    private static long[] findBox(RandomAccessFile in, long start, long end, String type) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            byte[] name = new byte[4];
            in.readFully(name);
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return null;
            }
            if (type.equals(new String(name, "ISO-8859-1"))) {
                return new long[] { pos + header, Math.min(pos + size, end) };
            }
            pos += size;
        }
        return null;
    }
}
