package com.apps.socialaccounts.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * Like and comment counts default to 0, so an item saved without them stores zero rather than
 * null.
 */
@Table(name = "MediaItems")
public class MediaItem extends Model {

    /**
     * Id of the user owning this media
     */
    @Column(name = "UserId", index = true)
    public String userId;

    /**
     * Id of the media item
     */
    @Column(name = "MediaId", index = true)
    public String mediaId;


    /**
     * URI to the full image
     */
    @Column(name = "PhotoURI")
    public String photoUri;

    /**
     * URI to the thumbnail
     */
    @Column(name = "thumbnailURI")
    public String thumbnailUri;

    /**
     * Number of likes
     */
    @Column(name = "LikesCount")
    public int likesCount = 0;

    /**
     * Number of comments
     */
    @Column(name = "CommentsCount")
    public int commentsCount = 0;

    /**
     * Date this item was saved
     */
    @Column(name = "DateInserted")
    public Date dateInserted;

}
