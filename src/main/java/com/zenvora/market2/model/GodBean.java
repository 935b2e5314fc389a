package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the game circles (quan&op=qinfo, quan&op=oneinfo).
 */
public class GodBean extends BaseBean {

    /**
     * Changing this value makes instances serialized under the old one fail to deserialize.
     */
    private static final long serialVersionUID = 1605980362021068683L;
    private List<GodInfo> info;

    public List<GodInfo> getInfo() {
        return info;
    }

    /**
     * An empty list counts as failure, so callers may read info.get(0) after this returns true.
     */
    @Override
    public boolean isSuccess() {
        // A circle id that matches nothing comes back empty and counts as failure here.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        // Same object as getInfo(). It is non-null and non-empty once isSuccess() is true.
        return info;
    }

    /**
     * One circle: its name (qname), its master (godname), member count and game id (gid).
     */
    public static class GodInfo extends BaseInfo {

        private static final long serialVersionUID = 1433651276221486710L;
        private String id;
        private String gid;
        private String icon;
        private String qname;
        private String godname;
        /**
         * mcount is text. Parse it before doing arithmetic on it.
         */
        private String mcount;
        /**
         * Text, not a boolean. It stays null when absent.
         */
        private String flag;

        public String getId() {
            return id;
        }

        public String getGid() {
            return gid;
        }

        public String getIcon() {
            return icon;
        }

        public String getQname() {
            return qname;
        }

        public String getGodname() {
            return godname;
        }

        public String getMcount() {
            return mcount;
        }

        public String getFlag() {
            return flag;
        }
    }
}
