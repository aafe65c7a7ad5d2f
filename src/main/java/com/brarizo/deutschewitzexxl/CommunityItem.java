package com.brarizo.deutschewitzexxl;

/**
 * One row of the joke details list: the joke itself (witzId set) or one of its comments (witzId
 * null, comment fields set). CommunityWitzDetailsFragment fills it, WitzCardsAdapter binds it.
 */
public class CommunityItem {

    // joke card
    public String witzId;
    public String imageUrl;
    public String title;
    public String text;
    public String type;
    public String authorName;
    public String authorId;
    public String likes;
    public String commentCount;
    public int liked;

    // comment card
    public String commentId;
    public String commentText;
    public String commentUsername;
    public String userCreatedId;
    public String depth;

}
