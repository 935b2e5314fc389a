package com.zenvora.market2.model;

/**
 * Response bean for one message (app API user_message_info).
 */
public class MsgDetailBean extends BaseBean {

    private static final long serialVersionUID = 971124792912221138L;
    /**
     * Checked for presence only by isSuccess(). content and number may still be null.
     */
    private MsgDetailInfo info;

    public MsgDetailInfo getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    /**
     * content is HTML; number is a code the user may copy.
     */
    public static class MsgDetailInfo extends BaseInfo {

        private static final long serialVersionUID = 2268849755445545473L;
        private String content;
        private String number;

        public String getContent() {
            return content;
        }

        public String getNumber() {
            return number;
        }
    }
}
