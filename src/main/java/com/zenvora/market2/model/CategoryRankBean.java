/*
 * Holds the category-tile reply. isSuccess adds to the status check that the info list is present,
 * so an empty list still counts as success. Each tile has a numeric type plus a total and an icon,
 * both kept as text as sent.
 */
package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the category tiles (game3&op=classify).
 */
public class CategoryRankBean extends BaseBean {

    private static final long serialVersionUID = 432137748739991592L;
    private List<CategoryRankInfo> info;

    public List<CategoryRankInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    /**
     * One tile; type 0 is the overall ranking, 1 to 5 the categories.
     */
    public static class CategoryRankInfo extends BaseInfo {

        private static final long serialVersionUID = -2609049740582761260L;
        private int type;
        private String total;
        private String icon;

        public int getType() {
            return type;
        }

        public String getTotal() {
            return total;
        }

        public String getIcon() {
            return icon;
        }
    }
}
