package com.zenvora.market2.model;

/**
 * Response bean for the update check (upgrade&op=android); update "0" offers, "1" forces the
 * update, msg is its text.
 */
public class UpdateBean extends BaseBean {

    private static final long serialVersionUID = 254006148418211782L;
    /**
     * There is no isSuccess override, so success depends only on BaseBean even when these fields
     * are null.
     */
    private String update;
    private String ver;
    private String src;

    public String getUpdate() {
        return update;
    }

    public String getVer() {
        return ver;
    }

    public String getSrc() {
        return src;
    }
}
