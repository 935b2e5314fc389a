package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the hot mini games (app API hot_game).
 */
public class MiniGameHotBean extends BaseBean {

    private static final long serialVersionUID = -3026622265215698756L;
    /**
     * May be null. After isSuccess() it is non-null but may be empty, so check the size before
     * get(0).
     */
    private List<MiniGameHotInfo> info;

    public List<MiniGameHotInfo> getInfo() {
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
     * One H5 game; h5src is the page that plays it.
     */
    public static class MiniGameHotInfo extends BaseInfo {

        /**
         * MiniGameBean.MiniGameInfo extends this class, so renaming a field here changes both
         * responses.
         */
        private static final long serialVersionUID = -903990228306113980L;
        private String id;
        private String name;
        private String icon;
        private String h5src;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getH5src() {
            return h5src;
        }
    }
}
