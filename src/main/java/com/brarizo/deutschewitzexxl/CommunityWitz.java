package com.brarizo.deutschewitzexxl;

/**
 * One community joke card, filled by CommunityJokesFragment and bound by CommunityWitzeAdapter.
 */
public class CommunityWitz {

    public String id;
    public String imageUrl;
    public String title;
    public String text;
    public String shareMode;
    public String authorName;
    public String userName;
    public String likes;
    public String comments;
    public int showText;
    public int liked;

}
