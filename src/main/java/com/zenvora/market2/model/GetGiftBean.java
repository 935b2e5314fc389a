package com.zenvora.market2.model;

/**
 * Response bean for claiming, shaking or reserving a gift.
 */
public class GetGiftBean extends BaseBean {

    private static final long serialVersionUID = -1759856151380748979L;
    /**
     * There is no isSuccess() override, so info may be null even when the base check passes. Test
     * it before use.
     */
    private GetGiftInfo info;

    public GetGiftInfo getInfo() {
        return info;
    }

    /**
     * The code claimed (number, empty when none is left) and until when it is valid; msg says why a
     * claim failed.
     */
    public static class GetGiftInfo extends BaseInfo {

        private static final long serialVersionUID = -1312055673324475497L;
        private String number;
        private String etime;
        private String msg;

        public String getNumber() {
            return number;
        }

        public String getEtime() {
            return etime;
        }

        public String getMsg() {
            return msg;
        }
    }
}
