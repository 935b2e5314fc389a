package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the home recommendations (index_new&op=recommand).
 */
public class SubscriptionBean extends BaseBean {

    private static final long serialVersionUID = 3877257061018551019L;
    private List<SubscriptionInfo> info;

    public List<SubscriptionInfo> getInfo() {
        return info;
    }

    /**
     * An empty list still counts as success.
     */
    @Override
    public boolean isSuccess() {
        // Unlike StrategyBean, an empty list passes here, so check for empty before reading the
        // first item.
        return super.isSuccess() && info != null;
    }

    /**
     * A recommendation carries the same picture, name and link as a banner.
     */
    public static class SubscriptionInfo extends BannerBean.FocusPictureInfo {

        /**
         * Adds no fields of its own. Its serialVersionUID keeps this subclass's serialized form
         * apart from the parent's.
         */
        private static final long serialVersionUID = 976096145182856424L;
    }
}
