package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the lottery prizes (lottery&op=lotpic) and the winners (lottery&op=lotinfo).
 */
public class LuckyDrawBean extends BaseBean {

    private static final long serialVersionUID = -4367484712725454231L;
    /**
     * May be null. Check isSuccess() before get(0).
     */
    private List<LuckyInfo> info;

    public List<LuckyInfo> getInfo() {
        return info;
    }

    /**
     * An empty list counts as failure, so callers may read info.get(0) after this returns true.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    /**
     * A prize (img, name), a winner (username, action, pubdate) or the draws left today (times).
     */
    public static class LuckyInfo extends BaseInfo {

        /**
         * One class serves both requests, so the fields the other request uses stay null.
         */
        private static final long serialVersionUID = 4403955505893858888L;
        private String img;
        private String name;
        private String username;
        private String action;
        private String pubdate;
        /**
         * Text. Parse it before comparing it with zero.
         */
        private String times;

        public String getImg() {
            return img;
        }

        public String getName() {
            return name;
        }

        public String getUsername() {
            return username;
        }

        public String getAction() {
            return action;
        }

        public String getPubdate() {
            return pubdate;
        }

        public String getTimes() {
            return times;
        }
    }
}
