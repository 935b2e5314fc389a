/*
 * Holds a page of comments. The info list is what callers read, and getList hands the same list to
 * load-more, which appends later pages to it. Entries have setters for username, content, comment
 * time, good and type, so a comment can be built or edited on the client. showUserName turns type
 * into the choice of name to show.
 */
package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for comment lists (comment&op=list, actinfo&op=comment).
 */
public class CommentBean extends BaseBean {

    private static final long serialVersionUID = -1577367855596163502L;
    /**
     * Null when the reply leaves it out, which isSuccess treats as failure.
     */
    private List<CommendInfo> info;

    public List<CommendInfo> getInfo() {
        return info;
    }

    /**
     * An empty list still counts as success.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    @Override
    public List getList() {
        // This is the same object getInfo returns, so appending through getList also changes what
        // getInfo returns.
        return info;
    }

    /**
     * One comment; type "1" means the name to show is username, otherwise nickname.
     */
    public static class CommendInfo extends BaseInfo {

        private static final long serialVersionUID = -3665449024191478069L;
        private String id;
        private String username;
        private String nickname;
        private String content;
        private String commentTime;
        private String pubdate;
        private String model;
        private String count;
        private int good;
        private String type;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getNickname() {
            return nickname;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getCommentTime() {
            return commentTime;
        }

        public void setCommentTime(String commentTime) {
            this.commentTime = commentTime;
        }

        public String getPubdate() {
            return pubdate;
        }

        public String getModel() {
            return model;
        }

        public String getCount() {
            return count;
        }

        public int getGood() {
            return good;
        }

        public void setGood(int good) {
            this.good = good;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean showUserName() {
            // Comparing in this order is null-safe: a missing type is simply not "1", so the
            // nickname is shown.
            return "1".equals(type);
        }
    }
}
