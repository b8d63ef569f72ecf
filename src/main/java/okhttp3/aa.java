package okhttp3;

import java.nio.charset.Charset;

import javax.annotation.Nullable;

public abstract class aa {

    /**
     * Returns the media type of this body.
     */
    @Nullable
    public abstract MediaType a();

    /**
     * Returns the number of bytes that will be written to {@code sink} in a call to {@link #a(okio.BufferedSink)},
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
    public abstract void a(okio.BufferedSink sink) throws java.io.IOException;

    /**
     * Returns a new request body that transmits {@code content}. If {@code contentType} is non-null
     * and lacks a charset, "; charset=utf-8" is appended to it.
     */
    public static aa a(@Nullable MediaType contentType, String content) {
        // Used when there is no media type or the media type names no charset.
        Charset charset = okhttp3.internal.Util.UTF_8;
        if (contentType != null) {
            charset = contentType.charset();
            if (charset == null) {
                charset = okhttp3.internal.Util.UTF_8;
                // Appending the suffix keeps the declared charset matching the bytes encoded
                // below.
                contentType = MediaType.parse(contentType + "; charset=utf-8");
            }
        }
        byte[] bytes = content.getBytes(charset);
        return a(contentType, bytes);
    }

    /**
     * Returns a new request body that transmits {@code content}.
     */
    public static aa a(
            @Nullable final MediaType contentType, final byte[] content) {
        return a(contentType, content, 0, content.length);
    }

    /**
     * Returns a new request body that transmits {@code byteCount} bytes of {@code content} starting
     * at {@code offset}.
     */
    public static aa a(@Nullable final MediaType contentType,
                       final byte[] content, final int offset, final int byteCount) {
        if (content == null) {
            throw new NullPointerException("content == null");
        }
        // The range is checked against the array length before the body is created.
        okhttp3.internal.Util.checkOffsetAndCount(content.length, offset, byteCount);
        // The array is captured as is, so later changes to it alter what gets written.
        return new aa() {
            @Nullable @Override
            public MediaType a() {
                return contentType;
            }

            @Override
            public long b() {
                return byteCount;
            }

            @Override
            public void a(okio.BufferedSink sink) throws java.io.IOException {
                sink.write(content, offset, byteCount);
            }
        };
    }
}
