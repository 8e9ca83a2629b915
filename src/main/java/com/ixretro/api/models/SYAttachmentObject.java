package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The "object" of an attachment: the image URLs of a photo in its sizes, the thumbnail of a video,
 * or the preview (image, title, summary, url) of a link.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SYAttachmentObject implements Serializable {

    private static final long serialVersionUID = 2871635604459386710L;

    private String original_url;
    private String large_url;
    private String small_url;
    private String thumbnail_url;
    // Link preview
    private String image_url;
    private String title;
    private String summary;
    private String url;

    public SYAttachmentObject() {
    }

    public String getOriginal_url() {
        return original_url;
    }

    public void setOriginal_url(String original_url) {
        this.original_url = original_url;
    }

    public String getLarge_url() {
        return large_url;
    }

    public void setLarge_url(String large_url) {
        this.large_url = large_url;
    }

    public String getSmall_url() {
        return small_url;
    }

    public void setSmall_url(String small_url) {
        this.small_url = small_url;
    }

    /**
     * The image to show in a small slot. With staticImage false an animated GIF is wanted, which
     * only the large size holds; otherwise the small size, falling back to the larger ones.
     */
    public String getSmallUrl(boolean staticImage) {
        if (!staticImage && large_url != null && large_url.contains(".gif")) {
            return large_url;
        }
        if (small_url != null) {
            return small_url;
        }
        return large_url != null ? large_url : original_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
