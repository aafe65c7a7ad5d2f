/*
 * Plain data holder for one joke; the fragment's load task fills each field from JSON.
 */
package com.brarizo.deutschewitzexxl;

public class JokeItem {

    protected String id;
    protected String imageUrl;
    protected String title;

    protected String joke;

    protected String share;
    protected Integer showText;
    protected String textUnderContent;

}
