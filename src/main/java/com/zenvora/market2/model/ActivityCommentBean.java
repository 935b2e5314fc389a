package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for an event's comments (app API); info.win holds the winners' comments.
 */
public class ActivityCommentBean extends BaseBean {

    private static final long serialVersionUID = 2904558446580251039L;
    /**
     * An object, not a list, and getList is not overridden, so load-more cannot page this reply.
     */
    private ActivityComment info;

    public ActivityComment getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Only info is required; win may still be null, so check getWin before iterating.
        return super.isSuccess() && info != null;
    }

    /**
     * Holds the winners' comments; win may be null when the reply leaves it out.
     */
    public static class ActivityComment extends BaseInfo {

        private static final long serialVersionUID = -1800311301945497588L;
        private List<ActivityCommentInfo> win;

        public List<ActivityCommentInfo> getWin() {
            return win;
        }
    }

    /**
     * One comment floor; img and litpic are comma-separated picture lists.
     */
    public static class ActivityCommentInfo extends BaseInfo {

        private static final long serialVersionUID = -2392473529268696834L;
        private String id;
        private String nickname;
        private String content;
        /**
         * Kept as the reply's text; it is not parsed here.
         */
        private String pubdate;
        /**
         * A string, so ordering by it is textual, e.g. "10" before "9".
         */
        private String floor;
        private String hpic;
        private String img;
        private String litpic;

        public String getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getContent() {
            return content;
        }

        public String getPubdate() {
            return pubdate;
        }

        public String getFloor() {
            return floor;
        }

        public String getHpic() {
            return hpic;
        }

        public String getImg() {
            return img;
        }

        public String getLitpic() {
            return litpic;
        }
    }
}
