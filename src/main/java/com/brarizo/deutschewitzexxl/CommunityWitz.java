/*
 * Holds one community joke card, built by fromJson from one item of a server "bilder" array.
 */
package com.brarizo.deutschewitzexxl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One community joke card, read from a "bilder" item of the server's lists (community lists and
 * profiles) and bound by CommunityWitzeAdapter.
 */
public class CommunityWitz {

    public String id;
    public String imageUrl;
    public String title;
    public String text;
    public String shareMode;
    public String authorName;
    public String authorId;
    public String likes;
    public String comments;
    public int showText;
    public int liked;

    /**
     * Reads eleven keys with getString and getInt. Any missing key throws a JSONException before
     * an object is returned, so the caller never gets a half-filled card. Numeric values such as
     * likesCount 12 come back from getString as the text "12".
     */
    static CommunityWitz fromJson(JSONObject jokeObj) throws JSONException {
        CommunityWitz communityJoke = new CommunityWitz();
        communityJoke.id = jokeObj.getString("id");
        communityJoke.imageUrl = jokeObj.getString("imgurl");
        communityJoke.title = jokeObj.getString("title");
        communityJoke.text = jokeObj.getString("witz");
        communityJoke.shareMode = jokeObj.getString("share");
        communityJoke.showText = jokeObj.getInt("showTxt");
        communityJoke.authorName = jokeObj.getString("txtUnderContent");
        communityJoke.authorId = jokeObj.getString("user_created_id");
        communityJoke.likes = jokeObj.getString("likesCount");
        communityJoke.liked = jokeObj.getInt("iLike");
        communityJoke.comments = jokeObj.getString("totalCommentsCount");
        return communityJoke;
    }
}
