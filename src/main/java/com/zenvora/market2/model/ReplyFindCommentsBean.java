/*
 * Holds a list of reply comments, each a set of string fields, and exposes it through both getInfo
 * and the overridden getList. Success needs the base check to pass plus at least one entry.
 */
package com.zenvora.market2.model;

import java.util.List;

public class ReplyFindCommentsBean extends BaseBean {

    private static final long serialVersionUID = -1515682549669256182L;

    /**
     * Starts as null, unlike the beans that start from New.list(), so getInfo and getList return
     * null until the field is set; checking isSuccess first avoids handling that case.
     */
    private List<ReplyFindCommentsInfo> info;

    public List<ReplyFindCommentsInfo> getInfo() {
        return info;
    }

    public void setInfo(List<ReplyFindCommentsInfo> info) {
        this.info = info;
    }

    @Override
    public List getList() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // An empty reply list is reported as failure even when the base check succeeds.
        return super.isSuccess() && info != null && info.size() > 0;
    }

    public static class ReplyFindCommentsInfo extends BaseInfo {
        private static final long serialVersionUID = -729656792129148480L;

        private String id;
        private String content;
        private String pubdate;
        private String hpic;
        private String username;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getPubdate() {
            return pubdate;
        }

        public void setPubdate(String pubdate) {
            this.pubdate = pubdate;
        }

        public String getHpic() {
            return hpic;
        }

        public void setHpic(String hpic) {
            this.hpic = hpic;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }

}
