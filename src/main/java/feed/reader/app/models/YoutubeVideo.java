/*
 * Serializable value object for one YouTube video: its id, title, channel, date text and
 * milliseconds, duration, views and thumbnail, plus the local row id and the typeId of the type it
 * is filed under. Both id and typeId stay 0 unless set.
 */
package feed.reader.app.models;

import java.io.Serializable;

/**
 * A YouTube video: a row of youtube_video (typeId is the youtube_type row it belongs to) or a
 * search/preview result.
 */
public class YoutubeVideo implements Serializable {

    private int id;
    private int typeId;
    private String videoId;
    private String title;
    private String channelTitle;
    private String date;
    private long dateMillis;
    private String duration;
    private String views;
    private String thumbUrl;

    public YoutubeVideo() {
    }

    public YoutubeVideo(int typeId, String videoId, String title, String channelTitle, String date,
                        long dateMillis, String duration, String views, String thumbUrl) {
        // Delegates to the eight-argument constructor, whose parameter order differs (date and
        // dateMillis come before channelTitle). It then sets typeId, which that constructor leaves
        // at 0.
        this(videoId, title, date, dateMillis, channelTitle, duration, views, thumbUrl);
        this.typeId = typeId;
    }

    /**
     * Used for videos not filed under a type, so typeId and id stay 0.
     */
    public YoutubeVideo(String videoId, String title, String date, long dateMillis, String channelTitle,
                        String duration, String views, String thumbUrl) {
        this.videoId = videoId;
        this.title = title;
        this.date = date;
        this.dateMillis = dateMillis;
        this.channelTitle = channelTitle;
        this.duration = duration;
        this.views = views;
        this.thumbUrl = thumbUrl;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getTypeId() { return typeId; }
    public String getVideoId() { return videoId; }
    public String getTitle() { return title; }
    public String getChannelTitle() { return channelTitle; }
    public String getDate() { return date; }
    public long getDateMillis() { return dateMillis; }
    public String getDuration() { return duration; }
    public String getViews() { return views; }
    public String getThumbUrl() { return thumbUrl; }
}
