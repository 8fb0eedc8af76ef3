/*
 * GZIP for the Lua text calls. zipString compresses the text's bytes in srcCharset and gives the
 * compressed bytes as they read back through outCharset (ISO-8859-1, the default, keeps every
 * byte); unzipString takes compressed bytes carried in a String of srcCharset (ISO-8859-1 again)
 * and gives the text read in outCharset. An unknown charset or bad data throws.
 */
package com.lanveria.util;

import com.lanveria.app.file.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPUtil {

    public static byte[] zipString(String str, String srcCharset, String outCharset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(str.getBytes(srcCharset));
        gzip.close();
        return out.toString(outCharset).getBytes(outCharset);
    }

    public static String unzipString(String str, String srcCharset, String outCharset) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(str.getBytes(srcCharset)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtil.copy(gzip, out);
        gzip.close();
        return out.toString(outCharset);
    }
}
