/*
 * Holds the list of my events from actinfo&op=myact, read through getInfo or the generic getList.
 * Each ImActivityInfo keeps an event's id, order, names, picture and total, all as text, and has
 * no setters, so its values come only from the parsed response.
 */
package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for my events (actinfo&op=myact).
 */
public class EventBean extends BaseBean {

    private static final long serialVersionUID = -2860974375092770814L;
    private List<ImActivityInfo> info;

    public List<ImActivityInfo> getInfo() {
        return info;
    }

    /**
     * An empty list counts as failure, so callers may read info.get(0) after this returns true.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    /**
     * Returns the same list as getInfo, which is null when the response had no info, so check
     * isSuccess before using it.
     */
    @Override
    public List getList() {
        return info;
    }

    public static class ImActivityInfo extends BaseInfo {

        private static final long serialVersionUID = -1539322901695315481L;
        private String id;
        private String actorder;
        private String aname;
        private String apic;
        private String shortname;
        /**
         * Kept as text, so a caller must parse total before counting with it.
         */
        private String total;

        public String getId() {
            return id;
        }

        public String getActorder() {
            return actorder;
        }

        public String getAname() {
            return aname;
        }

        public String getApic() {
            return apic;
        }

        public String getShortname() {
            return shortname;
        }

        public String getTotal() {
            return total;
        }
    }
}
