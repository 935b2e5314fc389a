package com.zenvora.market2.model;

/**
 * 推送消息，存在本地数据库中。type is the screen to open (1 game, 2 article, 3 game set, 4 gift,
 * 5 event, 6 web page, 7 circle) and id what it shows there (for type 6 the URL itself).
 */
public class MessageModel {

    /**
     * The database key, so a second message for the same target replaces the first.
     */
    private String id;
    private String title;
    private String content;
    /**
     * Text, so compare it with "1" to "7" as strings, not as numbers.
     */
    private String type;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
