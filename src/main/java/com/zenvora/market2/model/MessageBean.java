/*
 * Holds the message list as MessageInfo entries, each a type and a read flag.
 */
package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the message list.
 */
public class MessageBean extends BaseBean {

    private static final long serialVersionUID = 2385324536241164165L;
    private List<MessageInfo> info;

    /**
     * isSuccess is not overridden here, so it can be true while info is null; check before use.
     */
    public List<MessageInfo> getInfo() {
        return info;
    }

    /**
     * Type "1" is a text-only message.
     */
    public static class MessageInfo extends BaseInfo {

        private static final long serialVersionUID = -964925625186047657L;
        private String type;
        /**
         * Stays false when the response leaves it out.
         */
        private boolean read;

        public String getType() {
            return type;
        }

        public boolean isRead() {
            return read;
        }
    }
}
