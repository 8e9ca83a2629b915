/*
 * Builds yapps and attachments on the client and reads the time and body text of existing ones.
 * createYapp puts together a yapp for the logged-in user from a body, a topic and an optional
 * reply target and attachment; the attachment factories derive their URLs from an upload. The body
 * getters fall back from the raw or clean text to the plain body, then to "".
 */
package com.ixretro.models.helpers;

import com.ixretro.api.models.SYAttachmentObject;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.UploadMediaResponse;
import com.ixretro.api.models.User;
import com.ixretro.api.models.Yapp;
import com.ixretro.api.models.YappAttachment;
import com.ixretro.api.models.YappObject;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUtils;

import java.util.Date;

public class YappHelpers {

    public static String getTimeSince(Yapp yapp) {
        String yappTimeSince = "";
        long yappDate = SYUtils.convertTimestamp(yapp.getTimestamp());
        // The flag selects the longer time text; getShortTimeSince below passes false for the
        // short one.
        yappTimeSince = SYUtils.calcTimeSince(yappDate, true);
        return yappTimeSince;
    }

    public static String getShortTimeSince(Yapp yapp) {
        String yappTimeSince = "";
        long yappDate = SYUtils.convertTimestamp(yapp.getTimestamp());
        yappTimeSince = SYUtils.calcTimeSince(yappDate, false);
        return yappTimeSince;
    }

    public static Yapp createYapp(Team streamTopic, User loggedInUser, String yappBody, String inReplyToId, YappAttachment yappAttachment, Yapp replyToActivity, String recipientType) {
        Yapp yapp = new Yapp();
        // Every yapp built here gets the same fixed id "Optimistic" and a timestamp from the
        // current time.
        yapp.setId("Optimistic");
        Date createDate = new Date();
        yapp.setTimestamp(SYUtils.convertDateToStringTimestamp(createDate));
        yapp.setStream_key(streamTopic.getId());

        YappObject yappObject = new YappObject();
        yappObject.setUser(loggedInUser);
        yappObject.setBody(yappBody);
        // The same text goes into body, clean and raw, so each getter below returns the same text
        // for a new yapp.
        yappObject.setBody_clean(yappBody);
        yappObject.setBody_raw(yappBody);
        yappObject.setTopic(streamTopic);
        yappObject.setIn_reply_to_id(inReplyToId);
        yappObject.setRecipient_type(recipientType);


        // mention logic
        if (replyToActivity != null && replyToActivity.getObject() != null && replyToActivity.getObject().getUser() != null) {
            LogUtils.v("SYDataUtils", "InReplyToUser Found!");
            String mention = replyToActivity.getObject().getUser().getUsername();
            if (mention != null) {
                // Each of the three body fields gets the prefix, so replying with "great" to user
                // "sam" gives "@sam great" in all three.
                yappObject.setBody("@" + mention + " " + yappObject.getBody());
                yappObject.setBody_raw("@" + mention + " " + yappObject.getBody_raw());
                yappObject.setBody_clean("@" + mention + " " + yappObject.getBody_clean());
            }

            // Target and in-reply-to user are set even when the username is null and no mention
            // was added.
            yappObject.setTarget_user(replyToActivity.getObject().getUser());
            yappObject.setIn_reply_to_user(replyToActivity.getObject().getUser());
        }

        if (yappAttachment != null) {
            // At most one attachment, wrapped in a one-element array; with none the attachments
            // are left unset.
            yappObject.setAttachments(new YappAttachment[]{yappAttachment});
        }

        yapp.setObject(yappObject);

        return yapp;
    }

    public static YappAttachment createPhotoAttachment(String photoUrl) {
        YappAttachment photoAttachment = new YappAttachment();
        photoAttachment.setType(YappAttachment.Type.PHOTO);

        SYAttachmentObject attachmentObject = new SYAttachmentObject();
        attachmentObject.setOriginal_url(photoUrl);
        // String.replace changes every ".png", so "x/a.png" gives "x/a_lg.png", "x/a_sm.png" and
        // "x/a_tn.png"; a URL without ".png" leaves all four URLs equal.
        attachmentObject.setLarge_url(photoUrl.replace(".png", "_lg.png"));
        attachmentObject.setSmall_url(photoUrl.replace(".png", "_sm.png"));
        attachmentObject.setThumbnail_url(photoUrl.replace(".png", "_tn.png"));

        photoAttachment.setObject(attachmentObject);
        return photoAttachment;
    }

    public static YappAttachment createVideoAttachment(UploadMediaResponse responseVideoAttachment) {
        YappAttachment videoAttachment = new YappAttachment();
        videoAttachment.setType(YappAttachment.Type.SY_VIDEO);
        videoAttachment.setService(YappAttachment.Service.SY);
        // The video attachment keeps only the base URL and the thumbnail; no other size URLs are
        // set.
        videoAttachment.setMedia_url(responseVideoAttachment.base_url);

        SYAttachmentObject attachmentObject = new SYAttachmentObject();
        attachmentObject.setThumbnail_url(responseVideoAttachment.getThumbnailUrl());
        videoAttachment.setObject(attachmentObject);
        return videoAttachment;
    }

    public static String getBodyRaw(Yapp yapp) {
        // Raw text first, then body, then "", each trimmed; the object itself must not be null.
        return (yapp.getObject().getBody_raw() != null)
                ? yapp.getObject().getBody_raw().trim() : (yapp.getObject().getBody() != null)
                ? yapp.getObject().getBody().trim() : "";
    }

    public static String getBodyClean(Yapp yapp) {
        return (yapp.getObject().getBody_clean() != null)
                ? yapp.getObject().getBody_clean().trim() : (yapp.getObject().getBody() != null)
                ? yapp.getObject().getBody().trim() : "";
    }
}
