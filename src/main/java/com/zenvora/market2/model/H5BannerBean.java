/*
 * Holds the mini-game banners from hd_game, each an image, a link and a name. isSuccess needs only
 * a non-null list, so a response with zero banners passes.
 */
package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the mini-game banners (app API hd_game).
 */
public class H5BannerBean extends BaseBean {

    private static final long serialVersionUID = 1175633073148973817L;
    /**
     * Null when the response has no info, and isSuccess then fails; even after success it may be
     * empty, so check its size before reading the first banner.
     */
    private List<H5BannerInfo> info;

    public List<H5BannerInfo> getInfo() {
        return info;
    }

    /**
     * An empty list still counts as success.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    public static class H5BannerInfo extends BaseInfo {

        private static final long serialVersionUID = 3848242435998219057L;
        private String image;
        private String link;
        private String name;

        public String getImage() {
            return image;
        }

        public String getLink() {
            return link;
        }

        public String getName() {
            return name;
        }
    }
}
