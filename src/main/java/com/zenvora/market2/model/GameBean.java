package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for game lists (game3&op=newlist, search, 100-gold list, app API game_list).
 */
public class GameBean extends BaseBean {

    private static final long serialVersionUID = -1471058713097035788L;
    /**
     * May be null. After isSuccess() returns true it is non-null but may be empty.
     */
    private List<GameInfo> info;

    public List<GameInfo> getInfo() {
        return info;
    }

    /**
     * An empty page still counts as success; it ends load-more.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    /**
     * Same list as getInfo(). Callers may get an empty page here, which ends paging.
     */
    @Override
    public List getList() {
        return info;
    }

    /**
     * One game; anddown is the apk URL, integral the gold for installing it.
     */
    public static class GameInfo extends BaseInfo {

        private static final long serialVersionUID = 2759546848646496648L;
        private String id;
        private String name;
        private String icon;
        /**
         * Both scores are floats, so a missing one reads as 0.0.
         */
        private float score;
        private String size;
        private String mdown;
        private String ver;
        /**
         * Kept as text and passed as text into the download record.
         */
        private String integral;
        private String anddown;
        private float escore;
        private String count_dl;
        private String dl_back_jifen;
        /**
         * False when the response leaves it out.
         */
        private boolean collect;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public float getScore() {
            return score;
        }

        public String getSize() {
            return size;
        }

        public String getMdown() {
            return mdown;
        }

        public String getVer() {
            return ver;
        }

        public String getIntegral() {
            return integral;
        }

        public String getAnddown() {
            return anddown;
        }

        public float getEscore() {
            return escore;
        }

        public String getCount_dl() {
            return count_dl;
        }

        public String getDl_back_jifen() {
            return dl_back_jifen;
        }

        public boolean isCollect() {
            return collect;
        }

        /**
         * A new record in state 0 made from this game; the database is neither read nor written.
         */
        public DownloadModel createDownloadModel() {
            // DownloadModel.create takes the URL first, then id. Swapping two String arguments
            // still compiles.
            return DownloadModel.create(anddown, id, name, icon, size, ver, mdown, score, integral);
        }
    }
}
