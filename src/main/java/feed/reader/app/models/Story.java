/*
 * Plain holder whose identifying fields (youtubeId, title, channel, notify, order) come from the
 * five-argument constructor or from setters. storyId and the display fields for channel title,
 * playlist title, description, counts and thumbnail are only ever set one at a time.
 */
package feed.reader.app.models;

import java.io.Serializable;

/**
 * Serializable YouTube channel or playlist: a youtube_type row or an explore result. The
 * no-argument constructor leaves it a playlist without notifications, with every string null.
 */
public class Story implements Serializable {

    /**
     * An explicit stream id, so Story objects can be passed as Serializable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private boolean channel;
    private String youtubeId;
    private String title;
    private boolean notify;

    private int order;
    /**
     * Starts at 0 from both constructors; only setStoryId gives it a value.
     */
    private int storyId;

    private String channelTitle;
    private String playlistTitle;
    private String description;
    /**
     * Stored as a string with no parsing or checks, so comparing two counts compares text, where
     * "9" sorts after "10".
     */
    private String videoCount;
    private String subscriberCount;
    /**
     * Holds only a url string; no image is fetched or kept here.
     */
    private String thumbnailUrl;


    public Story() {
    }

    /**
     * Does not set storyId or any display field, which stay null or 0 until they are set.
     */
    public Story(String youtubeId, String title, boolean channel, boolean notify, int order) {
        this.youtubeId = youtubeId;
        this.title = title;
        this.channel = channel;
        this.notify = notify;
        this.order = order;
    }

    public int getStoryId() {
        return storyId;
    }

    public void setStoryId(int storyId) {
        this.storyId = storyId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public void setChannel(boolean channel) {
        this.channel = channel;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setPlaylistTitle(String playlistTitle) {
        this.playlistTitle = playlistTitle;
    }

    public String getPlaylistTitle() {
        return playlistTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public void setSubscriberCount(String subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public String getSubscriberCount() {
        return subscriberCount;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Only the channel flag has a getter. notify and order can be set but are not readable from
     * outside.
     */
    public boolean isChannel() {
        return channel;
    }
}
