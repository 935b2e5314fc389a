package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the event lists (app API activity_list and my events).
 */
public class ActivityBean extends BaseBean {

    private static final long serialVersionUID = -3404776799363897813L;
    private List<ActivityInfo> info;

    public List<ActivityInfo> getInfo() {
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
        // Returns info itself, so pages appended by load-more land in this bean's list.
        return info;
    }

    /**
     * One event summary; status is the display text, e.g. "进行中".
     */
    public static class ActivityInfo extends BaseInfo {

        private static final long serialVersionUID = -2339252277993821716L;
        private String id;
        private String aname;
        private String hotpic;
        private String shortname;
        /**
         * Kept as the string of the reply; parse it before any arithmetic.
         */
        private String total_join_user;
        private String status;

        public String getId() {
            return id;
        }

        public String getAname() {
            return aname;
        }

        public String getHotpic() {
            return hotpic;
        }

        public String getShortname() {
            return shortname;
        }

        public String getTotal_join_user() {
            return total_join_user;
        }

        public String getStatus() {
            return status;
        }
    }
}
