package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for gift lists (gift3&op=virlist, myvir_gift, attened, exchanged, goodsList).
 */
public class GiftBagBean extends BaseBean {

    private static final long serialVersionUID = 3157113426638558926L;
    /**
     * Several list requests share this type. Keys a response lacks leave String fields null and
     * int fields 0.
     */
    private List<GiftBagInfo> info;

    public List<GiftBagInfo> getInfo() {
        return info;
    }

    /**
     * An empty list counts as failure, so callers may read info.get(0) after this returns true.
     */
    @Override
    public boolean isSuccess() {
        // The gift detail goes through the same check, so an empty list fails it.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        // Same object as getInfo(). It is non-null and non-empty once isSuccess() is true.
        return info;
    }

    /**
     * One gift; btn_status 1 claim, 2 and 3 reserve, 4 shake, 6 claimed, 7 reserved. The gift
     * detail (gift3&op=detail) is parsed as one too. howget is protected because
     * GiftDetailBean.GiftDetailInfo uses it: Gson rejects a field that a subclass declares again.
     */
    public static class GiftBagInfo extends BaseInfo {

        private static final long serialVersionUID = -4529890916872937241L;
        private String id;
        private String name;
        private String icon;
        /**
         * An int, so a missing remain reads as 0.
         */
        private int remain;
        private String stime;
        private String etime;
        private String consume;
        /**
         * A missing btn_status reads as 0, which is none of the listed states.
         */
        private int btn_status;
        private String number;
        private String remind;
        private String giftid;
        private String attenCount;
        /**
         * A missing isget reads as 0.
         */
        private int isget;
        private String content;
        private String gamename;
        private String giftname;
        protected String howget;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public int getRemain() {
            return remain;
        }

        public String getStime() {
            return stime;
        }

        public String getEtime() {
            return etime;
        }

        public String getConsume() {
            return consume;
        }

        public int getBtn_status() {
            return btn_status;
        }

        /**
         * The only setter in this class. It changes the button state on this object without a new
         * response.
         */
        public void setBtn_status(int btn_status) {
            this.btn_status = btn_status;
        }

        public String getNumber() {
            return number;
        }

        public String getRemind() {
            return remind;
        }

        public String getGiftid() {
            return giftid;
        }

        public String getAttenCount() {
            return attenCount;
        }

        public int getIsget() {
            return isget;
        }

        public String getContent() {
            return content;
        }

        public String getGamename() {
            return gamename;
        }

        public String getGiftname() {
            return giftname;
        }

        public String getHowget() {
            return howget;
        }
    }
}
