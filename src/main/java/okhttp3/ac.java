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
    public abstract v a();

    /**
     * Returns the number of bytes that {@link #d()} will return, or -1 if unknown.
     */
    public abstract long b();

    /**
     * Returns the charset of {@link #a()}, falling back to the default one when no media type is set.
     */
    private Charset f() {
        v contentType = a();
        // Uses the default charset both when there is no media type and when it names none.
        return contentType != null ? contentType.a(okhttp3.internal.c_2.e) : okhttp3.internal.c_2.e;
    }

    public abstract c.e c();

    public final InputStream d() {
        return c().f();
    }

    /**
     * Reads the whole body as a string using the body's charset and closes the source afterwards.
     */
    public final String e() {
        // The source is closed in the finally block even when decoding fails, so the body can be
        // read this way only once.
        c.e source = c();
        try {
            Charset charset = okhttp3.internal.c_2.a(source, f());
            return source.a(charset);
        } finally {
            okhttp3.internal.c_2.a(source);
        }
    }

    /**
     * Returns a new response body that transmits {@code content}.
     */
    public static ac a(@Nullable v contentType, byte[] content) {
        // The reported length comes from the array, so it always matches the buffered bytes.
        c.c_2 buffer = new c.c_2().b(content);
        return a(contentType, content.length, buffer);
    }

    /**
     * Returns a new response body that transmits {@code contentLength} bytes of {@code content}.
     */
    public static ac a(
            @Nullable final v contentType, final long contentLength, final c.e content) {
        // Only the source is required; a null media type is allowed.
        if (content == null) {
            throw new NullPointerException("source == null");
        }
        return new ac() {
            @Nullable @Override
            public v a() {
                return contentType;
            }

            @Override
            public long b() {
                // Returned as given and not checked against the source.
                return contentLength;
            }

            @Override
            public c.e c() {
                return content;
            }
        };
    }

    @Override
    public void close() {
        // Closes the same source that c() returns, so any stream from d() is closed as well.
        okhttp3.internal.c_2.a(c());
    }
}
