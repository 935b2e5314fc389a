package com.zenvora.market2.model;

/**
 * Response bean for a game's detail (game3&op=detail); the game is under "detail".
 */
public class GameDetailBean extends BaseBean {

    private static final long serialVersionUID = 3294883482688144556L;
    /**
     * Read from the "detail" key, not "info".
     */
    private GameDetailInfo detail;

    public GameDetailInfo getDetail() {
        return detail;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && detail != null;
    }

    /**
     * The game with its pictures (img, comma-separated), texts and its guides and news as nested
     * replies.
     */
    public static class GameDetailInfo extends GameBean.GameInfo {

        /**
         * No field here may reuse a GameInfo field name, or Gson rejects the whole class.
         */
        private static final long serialVersionUID = -1658595732868930481L;
        private String img;
        private String gameinfo;
        private String swxx;
        private String game_desc;
        /**
         * Both nested replies have their own isSuccess(). Either may be null when the key is
         * absent.
         */
        private StrategyBean strategy;
        private NewsBean newsNotice;

        public String getImg() {
            return img;
        }

        public String getGameinfo() {
            return gameinfo;
        }

        public String getSwxx() {
            return swxx;
        }

        public String getGame_desc() {
            return game_desc;
        }

        public StrategyBean getStrategy() {
            return strategy;
        }

        public NewsBean getNewsNotice() {
            return newsNotice;
        }

        /**
         * A new record in state 0 for this game, stored under the given id.
         */
        public DownloadModel createDownloadModel(String id) {
            // Uses the given id, not getId(), so the record's id can differ from this game's id.
            return DownloadModel.create(getAnddown(), id, getName(), getIcon(), getSize(), getVer(),
                    getMdown(), getScore(), getIntegral());
        }
    }
}
