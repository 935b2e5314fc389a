package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for game sets (gameset&op=list) and one set with its games (gameset&op=detail).
 */
public class SubjectBean extends BaseBean {

    private static final long serialVersionUID = 4128932518646909592L;
    private List<SubjectInfo> info;

    public List<SubjectInfo> getInfo() {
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
        // An untyped view of info; it may be null or empty whenever isSuccess() is false.
        return info;
    }

    /**
     * One set; ginset holds the icons shown in the list, game the games of the detail.
     */
    public static class SubjectInfo extends BaseInfo {

        private static final long serialVersionUID = 1619487874668212197L;
        private String id;
        private String name;
        private String icon;
        private String intro;
        private String pubdate;
        /**
         * Neither list has a default, so whichever one a response does not fill stays null.
         */
        private List<Ginset> ginset;
        private List<GameBean.GameInfo> game;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getIntro() {
            return intro;
        }

        public String getPubdate() {
            return pubdate;
        }

        public List<Ginset> getGinset() {
            return ginset;
        }

        public List<GameBean.GameInfo> getGame() {
            return game;
        }
    }

    /**
     * Holds only an icon, so each element of the ginset array maps onto this object.
     */
    public static class Ginset extends BaseInfo {

        private static final long serialVersionUID = -2112311093347062665L;
        private String icon;

        public String getIcon() {
            return icon;
        }
    }
}
