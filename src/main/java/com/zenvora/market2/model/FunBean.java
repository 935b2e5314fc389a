/*
 * Carries a game's fun (good) and not-fun (bad) vote counts from game3&op=gb_qan. isSuccess needs
 * both the base check and a present info.
 */
package com.zenvora.market2.model;

/**
 * Response bean for a game's fun and not-fun votes (game3&op=gb_qan).
 */
public class FunBean extends BaseBean {

    private static final long serialVersionUID = 2065934426373528620L;
    private FunInfo info;

    public FunInfo getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    public static class FunInfo extends BaseInfo {

        private static final long serialVersionUID = 4211902986225840174L;
        private int good;
        private int bad;

        public int getGood() {
            return good;
        }

        /**
         * The counts can be changed in place, such as good going from 12 to 13, and no bound is
         * checked.
         */
        public void setGood(int good) {
            this.good = good;
        }

        public int getBad() {
            return bad;
        }

        public void setBad(int bad) {
            this.bad = bad;
        }
    }
}
