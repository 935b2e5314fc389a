/*
 * Models an events response that carries two lists: info with EventsInfo records and tpinfo with
 * EventsVoteInfo records, both set up from New.list() and replaceable through setters. getList
 * hands only info to the base class, and isSuccess looks only at info, so a response with vote
 * entries but an empty info list is reported as a failure. EventsInfo stores four flag fields as
 * strings and turns them into booleans in their getters.
 */
package com.zenvora.market2.model;

import com.zenvora.market2.util.New;

import java.util.List;

public class EventsBean extends BaseBean {

    private static final long serialVersionUID = 3018688575332164807L;

    private List<EventsInfo> info = New.list();

    /**
     * Not used by getList or isSuccess, so its contents never affect whether the bean reports
     * success.
     */
    private List<EventsVoteInfo> tpinfo = New.list();

    public List<EventsVoteInfo> getTpinfo() {
        return tpinfo;
    }

    public void setTpinfo(List<EventsVoteInfo> tpinfo) {
        this.tpinfo = tpinfo;
    }

    public List<EventsInfo> getInfo() {
        return info;
    }

    public void setInfo(List<EventsInfo> info) {
        this.info = info;
    }

    @Override
    public List getList() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Needs a non-null, non-empty info list on top of the base check; an empty info list gives
        // false even when the base reports success.
        return super.isSuccess() && info != null && info.size() > 0;
    }

    /**
     * isimg, usinginp, isact and isopen are stored as strings and read back as booleans, while
     * their setters still take strings; inp, total and href are plain ints.
     */
    public static class EventsInfo extends BaseInfo {

        private static final long serialVersionUID = 667780166276562461L;

        private String actorder;
        private String id;
        private String aname;
        private String shortname;
        private String apic;
        private String hotpic;
        private String state;
        private String isact;
        private String isopen;
        private String isimg;
        private String usinginp;
        private int inp;
        private String cyfs;
        private String content;
        private String aetime;
        private String bname;
        private int total;
        private String expimg;
        private String flag;
        private int href;

        public int getHref() {
            return href;
        }

        public void setHref(int href) {
            this.href = href;
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        /**
         * True unless the stored string equals "0", so "1", "2" or an empty string all give true.
         */
        public boolean getIsimg() {
            return !isimg.equals("0");
        }

        public void setIsimg(String isimg) {
            this.isimg = isimg;
        }

        public String getExpimg() {
            return expimg;
        }

        public void setExpimg(String expimg) {
            this.expimg = expimg;
        }

        public int getInp() {
            return inp;
        }

        public void setInp(int inp) {
            this.inp = inp;
        }

        public boolean getUsinginp() {
            // Same rule as getIsimg: only the exact string "0" gives false.
            return !usinginp.equals("0");
        }

        public void setUsinginp(String usinginp) {
            this.usinginp = usinginp;
        }

        public boolean getIsact() {
            // Same "0"-means-false conversion; no getter returns the raw string.
            return !isact.equals("0");
        }

        public void setIsact(String isact) {
            this.isact = isact;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public boolean getIsopen() {
            // Same conversion as the other flag getters; state, by contrast, comes back unchanged
            // as a string.
            return !isopen.equals("0");
        }

        public void setIsopen(String isopen) {
            this.isopen = isopen;
        }

        public String getHotpic() {
            return hotpic;
        }

        public void setHotpic(String hotpic) {
            this.hotpic = hotpic;
        }

        public String getCyfs() {
            return cyfs;
        }

        public void setCyfs(String cyfs) {
            this.cyfs = cyfs;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getAetime() {
            return aetime;
        }

        public void setAetime(String aetime) {
            this.aetime = aetime;
        }

        public String getBname() {
            return bname;
        }

        public void setBname(String bname) {
            this.bname = bname;
        }

        public String getActorder() {
            return actorder;
        }

        public void setActorder(String actorder) {
            this.actorder = actorder;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAname() {
            return aname;
        }

        public void setAname(String aname) {
            this.aname = aname;
        }

        public String getShortname() {
            return shortname;
        }

        public void setShortname(String shortname) {
            this.shortname = shortname;
        }

        public String getApic() {
            return apic;
        }

        public void setApic(String apic) {
            this.apic = apic;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }

    /**
     * Vote entry held in tpinfo; count is a string, so comparing or summing counts needs parsing
     * first.
     */
    public static class EventsVoteInfo extends BaseInfo {

        private static final long serialVersionUID = -948080039763911727L;

        private String id;
        private String tpmc;
        private String count;
        private String tppic;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTpmc() {
            return tpmc;
        }

        public void setTpmc(String tpmc) {
            this.tpmc = tpmc;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getTppic() {
            return tppic;
        }

        public void setTppic(String tppic) {
            this.tppic = tppic;
        }

    }

}
