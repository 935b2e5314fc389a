package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for a game's guides (article&op=glList); also nested in the game detail as
 * strategy.
 */
public class StrategyBean extends BaseBean {

    private static final long serialVersionUID = -2143942529790960331L;
    private List<StrategyInfo> info;

    public List<StrategyInfo> getInfo() {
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
        // An untyped view of info; it may be null or empty whenever isSuccess() is false.
        return info;
    }

    public static class StrategyInfo extends BaseInfo {

        private static final long serialVersionUID = 1270422056492424961L;
        private String id;
        private String title;
        private String litpic;
        /**
         * Kept as the server's string and never parsed here.
         */
        private String time;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getLitpic() {
            return litpic;
        }

        public String getTime() {
            return time;
        }
    }
}
