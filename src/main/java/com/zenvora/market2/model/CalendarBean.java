package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the check-in calendar (checkin&op=extrastatus and op=userdata).
 */
public class CalendarBean extends BaseBean {

    private static final long serialVersionUID = 2781914294758068763L;
    private List<CalendarInfo> info;

    public List<CalendarInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // An empty list still counts as success.
        return super.isSuccess() && info != null;
    }

    /**
     * A calendar entry (seven, thirty, checktime); the ischeck and checkin replies are parsed as
     * one too (info, state, addscore, msg).
     */
    public static class CalendarInfo extends BaseInfo {

        private static final long serialVersionUID = 1342334133611470129L;
        private String seven;
        private String thirty;
        /**
         * Unix seconds or a date string starting yyyy-MM-dd, the forms CalendarAdapter accepts.
         */
        private String checktime;
        private String info;
        private String state;
        /**
         * An int, so a missing field reads as 0.
         */
        private int addscore;
        /**
         * Belongs to the entry and is separate from BaseBean's msg.
         */
        private String msg;

        public String getSeven() {
            return seven;
        }

        public String getThirty() {
            return thirty;
        }

        public String getChecktime() {
            return checktime;
        }

        public String getInfo() {
            return info;
        }

        public String getState() {
            return state;
        }

        public int getAddscore() {
            return addscore;
        }

        public String getMsg() {
            return msg;
        }
    }
}
