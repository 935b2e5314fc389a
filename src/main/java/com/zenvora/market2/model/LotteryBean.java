/*
 * Holds the result of one draw. isSuccess requires info to be present, so callers can then read
 * times and pid without a null check on info.
 */
package com.zenvora.market2.model;

/**
 * Response bean for a draw (lottery&op=setprize): the times left and the prize position pid.
 */
public class LotteryBean extends BaseBean {

    private static final long serialVersionUID = 3972176906710529451L;
    private LotteryInfo info;

    public LotteryInfo getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    public static class LotteryInfo extends BaseInfo {

        private static final long serialVersionUID = 3988608260650039777L;
        /**
         * Both values are text, so a caller comparing or counting with them must parse them first.
         */
        private String times;
        private String pid;

        public String getTimes() {
            return times;
        }

        public String getPid() {
            return pid;
        }
    }
}
