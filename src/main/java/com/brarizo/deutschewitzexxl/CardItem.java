package com.brarizo.deutschewitzexxl;

/**
 * One story card: id is the Story row id as text, title and text are the story's title and body.
 */
public class CardItem {

    public String id;
    public String title;
    public String text;

}
