package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for my exchanged prizes (app API user_prize).
 */
public class MyExchangeBean extends BaseBean {

    private static final long serialVersionUID = 1393245853166617664L;
    /**
     * May be null. Check isSuccess() before reading entries.
     */
    private List<MyExchangeInfo> info;

    public List<MyExchangeInfo> getInfo() {
        return info;
    }

    /**
     * An empty list counts as failure, so callers may read info.get(0) after this returns true.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        // Same object as getInfo(). It is non-null and non-empty once isSuccess() is true.
        return info;
    }

    /**
     * One exchange; is_verify is the display text "审核中", "已审核" or "已拒绝".
     */
    public static class MyExchangeInfo extends BaseInfo {

        private static final long serialVersionUID = -350866997341578484L;
        private String id;
        private String goods_name;
        private String createtime;
        private String app_pic;
        /**
         * Display text, not a code. Show it as it is, or compare it with the exact strings.
         */
        private String is_verify;

        public String getId() {
            return id;
        }

        public String getGoods_name() {
            return goods_name;
        }

        public String getCreatetime() {
            return createtime;
        }

        public String getApp_pic() {
            return app_pic;
        }

        public String getIs_verify() {
            return is_verify;
        }
    }
}
