package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the collections offered in the guide.
 */
public class CollectBean extends BaseBean {

    private static final long serialVersionUID = 3954333756048621224L;
    private List<CollectInfo> info;

    public List<CollectInfo> getInfo() {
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
     * One collection; selected is set on the client only.
     */
    public static class CollectInfo extends BaseInfo {

        private static final long serialVersionUID = -1093730811027819768L;
        private String id;
        private String name;
        private String icon;
        /**
         * False after parsing unless the reply carries it.
         */
        private boolean selected;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
