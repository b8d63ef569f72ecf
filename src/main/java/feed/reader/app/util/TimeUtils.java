package feed.reader.app.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates of feeds (RFC 822, ISO 8601 and a few loose forms) and YouTube's ISO 8601 durations.
 */
public class TimeUtils {

    /**
     * Tried in order and the first pattern that consumes the whole text wins. A trailing "Z"
     * reaches these as "+00:00", so it is read by the XXX forms.
     */
    private static final String[] ISO_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
    };

    private static final String[] RFC_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy",
            "EEE MMM d HH:mm:ss zzz yyyy",
    };

    /**
     * Days are folded into hours by formatDuration. An absent group reads as 0.
     */
    private static final Pattern DURATION =
            Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    /**
     * A date string as epoch millis, 0 when it can't be read. isIso tries ISO 8601 (YouTube's
     * "publishedAt") first; feed dates try RFC 822 first. Both forms are tried either way.
     */
    public static long parseDate(String date, boolean isIso) {
        if (TextUtils.isEmpty(date)) return 0;
        // Collapses runs of whitespace so the single-space RFC patterns also match feeds that pad
        // or wrap their dates.
        String s = date.trim().replaceAll("\\s+", " ");
        Date d = isIso ? parse(s, ISO_PATTERNS) : parse(s, RFC_PATTERNS);
        // The other family is the fallback, so a feed that uses an unexpected format still gets a
        // date.
        if (d == null) d = isIso ? parse(s, RFC_PATTERNS) : parse(s, ISO_PATTERNS);
        return d == null ? 0 : d.getTime();
    }

    /** Same as {@link #parseDate(String, boolean)}. */
    public static long parseTimestamp(String date, boolean isIso) {
        return parseDate(date, isIso);
    }

    /** Same as {@link #parseDate(String, boolean)}. */
    public static long parseIsoDate(String date, boolean isIso) {
        return parseDate(date, isIso);
    }

    /** A stored date string in the device's medium date and short time form; "" if unreadable. */
    public static String formatDate(String date) {
        long millis = parseDate(date, false);
        // 0 is parseDate's "unreadable" result.
        if (millis == 0) return "";
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /** Same as {@link #formatDate(String)}. */
    public static String formatDateString(String date) {
        return formatDate(date);
    }

    /** An ISO 8601 duration ("PT1H2M3S") as "01:02:03", or "02:03" under an hour; "" if unreadable. */
    public static String formatDuration(String duration) {
        if (TextUtils.isEmpty(duration)) return "";
        Matcher m = DURATION.matcher(duration.trim());
        if (!m.matches()) return "";
        // Days become hours: "P1DT2H3M4S" gives 26 hours, shown as "26:03:04".
        long hours = num(m.group(1)) * 24 + num(m.group(2));
        long minutes = num(m.group(3));
        long seconds = num(m.group(4));
        // "PT45S" gives "00:45", and "PT1H" gives "01:00:00".
        return hours > 0
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /** Same as {@link #formatDuration(String)}. */
    public static String parseDuration(String duration) {
        return formatDuration(duration);
    }

    private static long num(String s) {
        // An optional group that did not match is null and counts as 0.
        return s == null ? 0 : Long.parseLong(s);
    }

    private static Date parse(String s, String[] patterns) {
        // Only the patterns starting with yyyy get the rewritten text. "2020-01-02T03:04:05Z"
        // becomes "...05+00:00" and is read as UTC. RFC patterns get s unchanged.
        String iso = s.endsWith("Z") || s.endsWith("z") ? s.substring(0, s.length() - 1) + "+00:00" : s;
        for (String pattern : patterns) {
            // SimpleDateFormat is not thread-safe, so a new one is made per attempt. Locale.US
            // makes English day and month names parse on any device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            // Patterns with no zone field are read as UTC rather than in the device's zone.
            if (!pattern.contains("X") && !pattern.contains("Z") && !pattern.contains("z")) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            String text = pattern.startsWith("yyyy") ? iso : s;
            ParsePosition pos = new ParsePosition(0);
            Date d = format.parse(text, pos);
            // The parse only counts if it consumed all the text. Without this check, "yyyy-MM-dd"
            // would accept the prefix of "2020-01-02T03:04".
            if (d != null && pos.getIndex() == text.length()) return d;
        }
        return null;
    }
}
