package okhttp3;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public abstract class ac implements Closeable {

    /**
     * Returns the media type of this body, or null if none is specified.
     */
    @Nullable
    public abstract MediaType a();

    /**
     * Returns the number of bytes that {@link #d()} will return, or -1 if unknown.
     */
    public abstract long b();

    /**
     * Returns the charset of {@link #a()}, falling back to the default one when no media type is set.
     */
    private Charset f() {
        MediaType contentType = a();
        // Uses the default charset both when there is no media type and when it names none.
        return contentType != null ? contentType.charset(okhttp3.internal.Util.UTF_8) : okhttp3.internal.Util.UTF_8;
    }

    public abstract okio.BufferedSource c();

    public final InputStream d() {
        return c().inputStream();
    }

    /**
     * Reads the whole body as a string using the body's charset and closes the source afterwards.
     */
    public final String e() throws java.io.IOException {
        // The source is closed in the finally block even when decoding fails, so the body can be
        // read this way only once.
        okio.BufferedSource source = c();
        try {
            Charset charset = okhttp3.internal.Util.bomAwareCharset(source, f());
            return source.readString(charset);
        } finally {
            okhttp3.internal.Util.closeQuietly(source);
        }
    }

    /**
     * Returns a new response body that transmits {@code content}.
     */
    public static ac a(@Nullable MediaType contentType, byte[] content) {
        // The reported length comes from the array, so it always matches the buffered bytes.
        okio.Buffer buffer = new okio.Buffer().write(content);
        return a(contentType, content.length, buffer);
    }

    /**
     * Returns a new response body that transmits {@code contentLength} bytes of {@code content}.
     */
    public static ac a(
            @Nullable final MediaType contentType, final long contentLength, final okio.BufferedSource content) {
        // Only the source is required; a null media type is allowed.
        if (content == null) {
            throw new NullPointerException("source == null");
        }
        return new ac() {
            @Nullable @Override
            public MediaType a() {
                return contentType;
            }

            @Override
            public long b() {
                // Returned as given and not checked against the source.
                return contentLength;
            }

            @Override
            public okio.BufferedSource c() {
                return content;
            }
        };
    }

    @Override
    public void close() {
        // Closes the same source that c() returns, so any stream from d() is closed as well.
        okhttp3.internal.Util.closeQuietly(c());
    }
}
