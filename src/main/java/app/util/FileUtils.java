/*
 * Static helpers that read or write a whole file as text or bytes. readString and writeString
 * convert through a named charset, falling back to the platform default when the name is null or
 * empty, and delegate to readBytes and writeBytes. readBytes maps the file read-only and copies it
 * into a new array. writeBytes creates missing parent directories and then replaces the file's
 * contents. Failures surface as IOException to the caller.
 */
package app.util;

import android.os.Environment;

import com.velvovia.vpn.app.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class FileUtils {

    static {
        initCacheDir();
    }

    private static void initCacheDir() {
        String cacheBasePath;
        try {
            File cacheFile = AppContext.getInstance().getExternalCacheDir();
            if (cacheFile != null) {
                cacheBasePath = cacheFile.getAbsolutePath();
            } else {
                cacheBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } catch (Exception e) {
            cacheBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        String cacheDir = cacheBasePath + "/vpnmaster/apk/";

    }

    /**
     * 将文本内容存储到文件中
     *
     * @param filename 文件名
     * @param content  文本内容
     * @param charset  字符集
     * @throws IOException
     */
    public static void writeString(String filename, String content, String charset) throws IOException {
        // A null or empty name uses the default charset, so writeString(f, "é", "") and
        // writeString(f, "é", null) encode identically.
        if (charset == null || charset.length() <= 0) {
            // A null content throws NullPointerException here, before any file is touched.
            writeBytes(filename, content.getBytes(Charset.defaultCharset().toString()));
        } else {
            writeBytes(filename, content.getBytes(charset));
        }
    }

    /**
     * 从文件中读取文本内容
     *
     * @param filename 文件名
     * @param charSet  字符集
     * @return 文本内容
     * @throws IOException
     */
    public static String readString(String filename, String charSet) throws IOException {
        if (charSet == null || charSet.length() <= 0) {
            return new String(readBytes(filename), Charset.defaultCharset().toString());
        }
        return new String(readBytes(filename), charSet);
    }

    /**
     * 从文件中读取全部字节数据，读取失败时抛出 IOException
     *
     * @throws IOException
     */
    public static byte[] readBytes(String filename) throws IOException {
        FileInputStream inputStream = null;
        try {
            // A missing file throws FileNotFoundException, an IOException, before anything is
            // mapped.
            inputStream = new FileInputStream(new File(filename));
            FileChannel channel = inputStream.getChannel();
            // The map covers the whole file as measured now; FileChannel.map rejects sizes above
            // Integer.MAX_VALUE, so the int cast below never truncates.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            // An empty file gives a zero-length array.
            byte[] tmpData = new byte[(int) channel.size()];
            buffer.get(tmpData);
            return tmpData;
        } finally {
            if (inputStream != null) {
                // Closing the stream also closes its channel; the mapped buffer stays valid until
                // collected, but it is no longer needed after the copy.
                inputStream.close();
            }
        }
    }

    /**
     * 将字节数据存储到指定文件中
     *
     * @throws IOException
     */
    public static void writeBytes(String filename, byte[] data) throws IOException {
        // Null or empty data returns without touching the disk: writeString(f, "", null) neither
        // creates f nor clears an existing f.
        if (data == null || data.length == 0) {
            return;
        }
        FileOutputStream outputStream = null;
        try {
            File file = new File(filename);
            File dir = file.getParentFile();
            // Creates missing parent directories before opening the file; a bare name has none.
            if (dir != null) {
                dir.mkdirs();
            }
            // Opened without append, so an existing file is truncated and overwritten. If mkdirs
            // failed, this throws FileNotFoundException.
            outputStream = new FileOutputStream(filename);
            outputStream.write(data);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
