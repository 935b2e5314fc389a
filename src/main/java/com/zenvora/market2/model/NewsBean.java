package com.zenvora.market2.model;

import java.util.List;

/**
 * A game's news, nested in the game detail as newsNotice.
 */
public class NewsBean extends BaseBean {

    private static final long serialVersionUID = -2876846383842729348L;
    /**
     * When nested as newsNotice, a game with no news fails isSuccess() here, so check before
     * get(0).
     */
    private List<NewsInfo> info;

    public List<NewsInfo> getInfo() {
        return info;
    }

    /**
     * An empty list counts as failure, so callers may read info.get(0) after this returns true.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    public static class NewsInfo extends BaseInfo {

        private static final long serialVersionUID = -4260086913077963423L;
        private String id;
        private String title;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
