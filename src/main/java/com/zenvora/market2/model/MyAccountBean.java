package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the gold history (app API user_account).
 */
public class MyAccountBean extends BaseBean {

    private static final long serialVersionUID = -2346258825993638188L;
    /**
     * May be null. Check isSuccess() before reading entries.
     */
    private List<MyAccountInfo> info;

    public List<MyAccountInfo> getInfo() {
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
        // Same object as getInfo(). It is non-null and non-empty once isSuccess() is true.
        return info;
    }

    /**
     * One entry; account is the amount as a whole number in text.
     */
    public static class MyAccountInfo extends BaseInfo {

        private static final long serialVersionUID = 691155693353225685L;
        private String createtime;
        private String task;
        /**
         * Integer.parseInt throws NumberFormatException when account is null, empty or not a whole
         * number, so guard the parse.
         */
        private String account;

        public String getCreatetime() {
            return createtime;
        }

        public String getTask() {
            return task;
        }

        public String getAccount() {
            return account;
        }
    }
}
