package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for a circle's posts (quan&op=con).
 */
public class GodDetailBean extends BaseBean {

    private static final long serialVersionUID = -4437995116481206858L;
    /**
     * May be null. Posts are only usable after isSuccess() returns true.
     */
    private List<GodDetailInfo> info;

    public List<GodDetailInfo> getInfo() {
        return info;
    }

    /**
     * An empty list counts as failure, so callers may read info.get(0) after this returns true.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        // Same object as getInfo(), so edits made through setZan or setQid show in both.
        return info;
    }

    /**
     * One post; omega "1" marks the circle master, whose href (a DataController.getClassByHref
     * code) and flag make the text a link.
     */
    public static class GodDetailInfo extends BaseInfo {

        private static final long serialVersionUID = -651473920610938645L;
        private String id;
        /**
         * Has a setter, so the circle id can be set on a post after parsing.
         */
        private String qid;
        private String username;
        private String content;
        private String pubdate;
        private String img;
        /**
         * An int, so a missing zan reads as 0 and can be changed with setZan.
         */
        private int zan;
        private String pls;
        private String omega;
        /**
         * Only used together with omega and flag. An ordinary post may leave it null.
         */
        private String href;
        private String flag;

        public String getId() {
            return id;
        }

        public String getQid() {
            return qid;
        }

        /**
         * setQid and setZan change only this object. Nothing is sent anywhere.
         */
        public void setQid(String qid) {
            this.qid = qid;
        }

        public String getUsername() {
            return username;
        }

        public String getContent() {
            return content;
        }

        public String getPubdate() {
            return pubdate;
        }

        public String getImg() {
            return img;
        }

        public int getZan() {
            return zan;
        }

        public void setZan(int zan) {
            this.zan = zan;
        }

        public String getPls() {
            return pls;
        }

        public String getOmega() {
            return omega;
        }

        public String getHref() {
            return href;
        }

        public String getFlag() {
            return flag;
        }
    }
}
