/*
 * Wraps a list of EventApplyInfo records from a response and counts the response as successful
 * only when the base check passes and at least one record is present.
 */
package com.zenvora.market2.model;

import com.zenvora.market2.util.New;

import java.util.Arrays;
import java.util.List;

public class EventApplyBean extends BaseBean {

    private static final long serialVersionUID = 1127000876274038937L;

    private List<EventApplyInfo> info = New.list();

    public List<EventApplyInfo> getInfo() {
        return info;
    }

    public void setInfo(List<EventApplyInfo> info) {
        this.info = info;
    }

    @Override
    public boolean isSuccess() {
        // setInfo can store null, so the null check is kept even though the field starts from
        // New.list().
        return super.isSuccess() && info != null && info.size() > 0;
    }

    public static class EventApplyInfo extends BaseInfo {
        private static final long serialVersionUID = 4330628419767032076L;

        private String actid;
        private String zdmc;
        private int zdlx;
        private String svalue;
        private List<String> values;

        public List<String> getValues() {
            // Rebuilds the list from svalue on every call, overwriting the field; "a,b,c" gives
            // [a, b, c]. Arrays.asList returns a fixed-size list, so add or remove throws
            // UnsupportedOperationException.
            values = Arrays.asList(svalue.split(","));
            return values;
        }

        public String getActid() {
            return actid;
        }

        public void setActid(String actid) {
            this.actid = actid;
        }

        public String getZdmc() {
            return zdmc;
        }

        public void setZdmc(String zdmc) {
            this.zdmc = zdmc;
        }

        public int getZdlx() {
            return zdlx;
        }

        public void setZdlx(int zdlx) {
            this.zdlx = zdlx;
        }

        public String getSvalue() {
            return svalue;
        }

        public void setSvalue(String svalue) {
            this.svalue = svalue;
        }
    }
}
