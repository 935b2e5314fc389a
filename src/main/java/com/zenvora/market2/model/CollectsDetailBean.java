/*
 * Holds a parsed collection-detail response whose info list carries CollectsInfo records, each
 * with its own list of GameBean.GameInfo entries. isSuccess tightens the base success check by
 * also requiring at least one info record, and getFirstInfo relies on that check so callers can
 * read the expected record without their own null or size checks.
 */
package com.zenvora.market2.model;

import java.util.List;

public class CollectsDetailBean extends BaseBean {

    private static final long serialVersionUID = 3832489964465947208L;

    /**
     * No setter or getter is declared for this list; code in this class reads only its first
     * element, through getFirstInfo.
     */
    private List<CollectsInfo> info;

    @Override
    public boolean isSuccess() {
        // An empty list counts as failure, so a response the base class marks successful but with
        // no records still returns false.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    public CollectsInfo getFirstInfo() {
        // isSuccess runs first and guarantees info is non-null and non-empty, so get(0) cannot
        // throw; when it fails the result is null.
        return isSuccess() ? info.get(0) : null;
    }

    public static class CollectsInfo extends BaseInfo {

        private static final long serialVersionUID = -9094089377810910020L;

        private String pubdate;
        private String id;
        private String ztname;
        private String description;
        private String glid;
        private String issub;
        private List<GameBean.GameInfo> list;

        public String getIssub() {
            return issub;
        }

        public void setIssub(String issub) {
            this.issub = issub;
        }

        public String getPubdate() {
            return pubdate;
        }

        public void setPubdate(String pubdate) {
            this.pubdate = pubdate;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getZtname() {
            return ztname;
        }

        public void setZtname(String ztname) {
            this.ztname = ztname;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getGlid() {
            return glid;
        }

        public void setGlid(String glid) {
            this.glid = glid;
        }

        public List<GameBean.GameInfo> getList() {
            return list;
        }

        public void setList(List<GameBean.GameInfo> list) {
            this.list = list;
        }

    }
}
