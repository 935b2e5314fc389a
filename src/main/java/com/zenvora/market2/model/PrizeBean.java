/*
 * Holds the parsed prize list of the score shop. The response's info array becomes PrizeInfo
 * entries, isSuccess adds a non-null info check to the base status check, and getList exposes the
 * same list through the BaseBean list contract.
 */
package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the score-shop prizes (app API prize_list).
 */
public class PrizeBean extends BaseBean {

    private static final long serialVersionUID = -2046134514974104999L;
    private List<PrizeInfo> info;

    public List<PrizeInfo> getInfo() {
        return info;
    }

    /**
     * An empty list still counts as success.
     */
    @Override
    public boolean isSuccess() {
        // info is null when the response had no info field, and that fails the check even if the
        // base status passes.
        return super.isSuccess() && info != null;
    }

    @Override
    public List getList() {
        // Returns the same list reference as getInfo, so a change made through either one is seen
        // by both.
        return info;
    }

    /**
     * One prize; consume is its price in gold.
     */
    public static class PrizeInfo extends BaseInfo {

        private static final long serialVersionUID = 3295957499488961528L;
        private String id;
        private String name;
        private String icon;
        private int remain;
        private int consume;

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

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public int getRemain() {
            return remain;
        }

        public int getConsume() {
            return consume;
        }

        public void setConsume(int consume) {
            this.consume = consume;
        }
    }
}
