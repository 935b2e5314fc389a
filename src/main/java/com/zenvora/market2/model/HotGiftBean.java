package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the hot gifts of the home page (gift3&op=hot).
 */
public class HotGiftBean extends BaseBean {

    private static final long serialVersionUID = 2998317516056603973L;
    /**
     * May be null. After isSuccess() it is non-null but may be empty, so check the size before
     * get(0).
     */
    private List<HotGiftInfo> info;

    public List<HotGiftInfo> getInfo() {
        return info;
    }

    /**
     * An empty list still counts as success.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    /**
     * One hot gift. Only id, name and icon are read. Other keys are ignored.
     */
    public static class HotGiftInfo extends BaseInfo {

        private static final long serialVersionUID = 1034998536262623011L;
        private String id;
        private String name;
        private String icon;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }
    }
}
