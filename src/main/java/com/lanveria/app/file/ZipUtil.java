/*
 * Zip helpers. Unzip extracts a zip stream under a folder; what it extracts into the app's files
 * folder is listed in a record file there, so that deleteOlderFiles can remove the files of
 * earlier unzips before a new hall is unpacked (keeping what this ZipUtil has just unzipped,
 * e.g. the games listed before hall.zip).
 * getZipComment and resetZipComment read and empty the comment at the end of a zip file (an APK).
 */
package com.lanveria.app.file;

import com.lanveria.app.LanveriaApplication;
import com.lanveria.app.debug.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    private static final String TAG = "ZipUtil";
    /** In the files folder: the top-level names that earlier unzips put there, one a line. */
    private static final String RECORD = ".unzipped";
    private static final int EOCD_SIZE = 22;
    /** Top-level names this ZipUtil unzipped into the files folder. */
    private final Set<String> mUnzipped = new LinkedHashSet<String>();

    private static File filesDir() {
        return LanveriaApplication.getMyApplication().getFilesDir();
    }

    /**
     * Deletes the files and folders that earlier unzips (not this ZipUtil's) put in the app's
     * files folder.
     */
    public void deleteOlderFiles() {
        File record = new File(filesDir(), RECORD);
        for (String name : readRecord(record)) {
            if (!mUnzipped.contains(name)) {
                FileUtil.deleteDirectory(new File(filesDir(), name));
            }
        }
        record.delete();
    }

    /**
     * Extracts every entry of the zip under dir. False when the stream is not a readable zip or a
     * file cannot be written.
     */
    public boolean Unzip(InputStream in, String dir) {
        Set<String> tops = new LinkedHashSet<String>();
        boolean any = false;
        try {
            File root = new File(dir).getCanonicalFile();
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                any = true;
                File target = new File(root, entry.getName());
                tops.add(entry.getName().replace('\\', '/').split("/")[0]);
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    FileUtil.copy(zip, out);
                }
            }
            if (root.equals(filesDir().getCanonicalFile())) {
                File record = new File(root, RECORD);
                mUnzipped.addAll(tops);
                tops.addAll(mUnzipped);
                tops.addAll(readRecord(record));
                try (FileWriter writer = new FileWriter(record)) {
                    for (String name : tops) {
                        writer.write(name + "\n");
                    }
                }
            }
            return any;
        } catch (IOException e) {
            Log.e(TAG, "Unzip into " + dir + ": " + e);
            return false;
        }
    }

    private static Set<String> readRecord(File record) {
        Set<String> names = new LinkedHashSet<String>();
        if (record.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(record))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() > 0 && !line.equals(".") && !line.equals("..")) {
                        names.add(line);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "readRecord: " + e);
            }
        }
        return names;
    }

    /**
     * Offset of the end-of-central-directory record whose comment runs to the end of the file,
     * or -1.
     */
    private static long findEocd(RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < EOCD_SIZE) {
            return -1;
        }
        int tail = (int) Math.min(length, EOCD_SIZE + 0xFFFF);
        byte[] buf = new byte[tail];
        file.seek(length - tail);
        file.readFully(buf);
        for (int i = tail - EOCD_SIZE; i >= 0; i--) {
            if (buf[i] == 0x50 && buf[i + 1] == 0x4b && buf[i + 2] == 0x05 && buf[i + 3] == 0x06) {
                int commentLength = (buf[i + 20] & 0xff) | ((buf[i + 21] & 0xff) << 8);
                if (i + EOCD_SIZE + commentLength == tail) {
                    return length - tail + i;
                }
            }
        }
        return -1;
    }

    /**
     * The zip comment of the file at path (UTF-8); "" when it has none or cannot be read.
     */
    public static String getZipComment(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long eocd = findEocd(file);
            if (eocd < 0) {
                return "";
            }
            byte[] comment = new byte[(int) (file.length() - eocd - EOCD_SIZE)];
            file.seek(eocd + EOCD_SIZE);
            file.readFully(comment);
            return new String(comment, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "getZipComment " + path + ": " + e);
            return "";
        }
    }

    /**
     * Empties the zip comment of the file at path in place; false when it is not a zip.
     */
    public static boolean resetZipComment(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            long eocd = findEocd(file);
            if (eocd < 0) {
                return false;
            }
            file.seek(eocd + 20);
            file.write(new byte[2]);
            file.setLength(eocd + EOCD_SIZE);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "resetZipComment " + path + ": " + e);
            return false;
        }
    }
}
