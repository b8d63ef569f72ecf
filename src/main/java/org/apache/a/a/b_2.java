package org.apache.a.a;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class b_2 {
    public static final char a = File.separatorChar;
    /**
     * Holds the line separator exactly as PrintWriter.println writes it on this platform.
     */
    public static final String b;

    static {
        // Capacity 4 is enough for a one- or two-character separator.
        org.apache.a.a.a.a_2 stringBuilderWriter = new org.apache.a.a.a.a_2(4);
        PrintWriter printWriter = new PrintWriter(stringBuilderWriter);
        printWriter.println();
        b = stringBuilderWriter.toString();
        printWriter.close();
    }

    /**
     * Returns -1 when more than Integer.MAX_VALUE chars were copied, since the int cannot hold the
     * count; b gives the full count as a long.
     */
    public static int a(Reader reader, Writer writer) throws IOException {
        long count = b(reader, writer);
        if (count > 2147483647L) {
            return -1;
        }
        return (int) count;
    }

    public static long b(Reader reader, Writer writer) throws IOException {
        return a(reader, writer, new char[4096]);
    }

    /**
     * Copies until read returns -1, writing only the chars filled on each pass, so a short final
     * read is handled. The buffer is reused, the count is kept as a long, and neither stream is
     * closed here.
     */
    public static long a(Reader reader, Writer writer, char[] buffer) throws IOException {
        long stream = 0;
        for (int read = reader.read(buffer); -1 != read; read = reader.read(buffer)) {
            writer.write(buffer, 0, read);
            stream += (long) read;
        }
        return stream;
    }

    public static String a(InputStream inputStream, String encodingName) throws IOException {
        return a(inputStream, org.apache.commons.io.Charsets.toCharset(encodingName));
    }

    /**
     * The whole stream is held in memory as one String.
     */
    public static String a(InputStream inputStream, Charset encoding) throws IOException {
        org.apache.a.a.a.a_2 stringBuilderWriter = new org.apache.a.a.a.a_2();
        a(inputStream, stringBuilderWriter, encoding);
        return stringBuilderWriter.toString();
    }

    public static String a(Reader reader) throws IOException {
        org.apache.a.a.a.a_2 stringBuilderWriter = new org.apache.a.a.a.a_2();
        a(reader, stringBuilderWriter);
        return stringBuilderWriter.toString();
    }

    /**
     * Null is ignored and IOException from close is swallowed, so use this only where a failed
     * close does not matter.
     */
    public static void a(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static void a(InputStream inputStream) {
        a((Closeable) inputStream);
    }

    /**
     * The reader wrapping input is left open; the caller still owns and closes input.
     */
    public static void a(InputStream input, Writer output, Charset encoding) throws IOException {
        a(new InputStreamReader(input, org.apache.commons.io.Charsets.toCharset(encoding)), output);
    }

    public static void a(OutputStream outputStream) {
        a((Closeable) outputStream);
    }
}
