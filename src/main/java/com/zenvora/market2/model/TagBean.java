/*
 * Wraps a list of TagInfo records from a response, exposed through getInfo and the getList
 * override, and counts as successful only with at least one tag. TagInfo holds string fields and
 * derives two booleans from them by comparing against "1".
 */
package com.zenvora.market2.model;

import java.util.List;

public class TagBean extends BaseBean {
    private static final long serialVersionUID = -5602335459192494620L;
    /**
     * Starts null, and setInfo can also store null, so isSuccess checks for null before the size.
     */
    private List<TagInfo> info;

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && this.info != null && this.info.size() > 0;
    }

    public List<TagInfo> getInfo() {
        return info;
    }

    @Override
    public List getList() {
        return this.info;
    }

    public void setInfo(List<TagInfo> info) {
        this.info = info;
    }

    public static class TagInfo extends BaseInfo {
        private static final long serialVersionUID = -4005353176779121869L;
        private String icon;
        private String id;
        private String name;
        private String banner;
        private String type;
        private String issub;
        private String pubdate;
        private String count;

        public boolean isGameType() {
            // "1".equals(...) makes a null type give false instead of throwing; any value other
            // than exactly "1", such as "01" or "2", is also false.
            return "1".equals(this.getType());
        }

        public boolean isCollected() {
            // Reads issub directly with the same null-tolerant comparison: only "1" counts as
            // collected, while getIssub still returns the raw string.
            return "1".equals(issub);
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getBanner() {
            return banner;
        }

        public void setBanner(String banner) {
            this.banner = banner;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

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

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }
    }


}
