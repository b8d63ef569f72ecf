package okhttp3;

import java.nio.charset.Charset;

import javax.annotation.Nullable;

public abstract class aa {

    /**
     * Returns the media type of this body.
     */
    @Nullable
    public abstract v a();

    /**
     * Returns the number of bytes that will be written to {@code sink} in a call to {@link #a(c.d_2)},
     * or -1 if that count is unknown.
     */
    public long b() {
        // -1 means the length is unknown, unlike the fixed-array bodies below, which report an
        // exact count.
        return -1L;
    }

    /**
     * Writes the content of this request to {@code sink}.
     */
    public abstract void a(c.d_2 sink);

    /**
     * Returns a new request body that transmits {@code content}. If {@code contentType} is non-null
     * and lacks a charset, "; charset=utf-8" is appended to it.
     */
    public static aa a(@Nullable v contentType, String content) {
        // Used when there is no media type or the media type names no charset.
        Charset charset = okhttp3.internal.c_2.e;
        if (contentType != null) {
            charset = contentType.a();
            if (charset == null) {
                charset = okhttp3.internal.c_2.e;
                // Appending the suffix keeps the declared charset matching the bytes encoded
                // below.
                contentType = v.a(contentType + "; charset=utf-8");
            }
        }
        byte[] bytes = content.getBytes(charset);
        return a(contentType, bytes);
    }

    /**
     * Returns a new request body that transmits {@code content}.
     */
    public static aa a(
            @Nullable final v contentType, final byte[] content) {
        return a(contentType, content, 0, content.length);
    }

    /**
     * Returns a new request body that transmits {@code byteCount} bytes of {@code content} starting
     * at {@code offset}.
     */
    public static aa a(@Nullable final v contentType,
                       final byte[] content, final int offset, final int byteCount) {
        if (content == null) {
            throw new NullPointerException("content == null");
        }
        // The range is checked against the array length before the body is created.
        okhttp3.internal.c_2.a(content.length, offset, byteCount);
        // The array is captured as is, so later changes to it alter what gets written.
        return new aa() {
            @Nullable @Override
            public v a() {
                return contentType;
            }

            @Override
            public long b() {
                return byteCount;
            }

            @Override
            public void a(c.d_2 sink) {
                sink.c(content, offset, byteCount);
            }
        };
    }
}
