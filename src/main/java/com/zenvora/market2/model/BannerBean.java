package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for banners (index_new&op=banner, banner&op=get, activity&op=actindex, app API
 * banner_info).
 */
public class BannerBean extends BaseBean {

    private static final long serialVersionUID = -4592951326281329518L;
    /**
     * getList is not overridden, so banners are never paged.
     */
    private List<BannerInfo> info;

    public List<BannerInfo> getInfo() {
        return info;
    }

    /**
     * An empty list still counts as success; callers that read get(0) throw then.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    /**
     * One banner of the old API; linkto is the link code read by DataController.getClassByLinkTo
     * and lid its id.
     */
    public static class FocusPictureInfo extends BaseInfo {

        private static final long serialVersionUID = -111981113630783468L;
        private String bimg;
        private String bname;
        /**
         * Null when the reply uses target_id instead.
         */
        private String lid;
        private String linkto;

        public String getBimg() {
            return bimg;
        }

        public String getBname() {
            return bname;
        }

        public String getLid() {
            return lid;
        }

        public String getLinkto() {
            return linkto;
        }
    }

    /**
     * A banner of the app API, which names the link code target and its id target_id.
     */
    public static class BannerInfo extends FocusPictureInfo {

        private static final long serialVersionUID = 2649733768585152042L;
        /**
         * Fields absent from a reply stay null, so either linkto/lid or target/target_id may be
         * empty on a BannerInfo.
         */
        private String target;
        private String target_id;

        public String getTarget() {
            return target;
        }

        public String getTarget_id() {
            return target_id;
        }
    }
}
