package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the form of a physical gift (gift3&op=setUI).
 */
public class EntityBagGetBean extends BaseBean {

    /**
     * Changing this value makes instances serialized under the old one fail to deserialize.
     */
    private static final long serialVersionUID = 3933576707947689377L;
    /**
     * May be null. Check isSuccess() before reading it.
     */
    private List<EntityBagGetInfo> info;

    public List<EntityBagGetInfo> getInfo() {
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
     * One form field; type 1 is a text input, 2 a choice among values.
     */
    public static class EntityBagGetInfo extends BaseInfo {

        private static final long serialVersionUID = 597137005514159976L;
        private String id;
        private String label;
        /**
         * An int, so a missing type reads as 0, which is neither 1 nor 2.
         */
        private int type;
        /**
         * Only meaningful for type 2. For other types it may be null.
         */
        private List<String> values;

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public int getType() {
            return type;
        }

        public List<String> getValues() {
            return values;
        }
    }
}
