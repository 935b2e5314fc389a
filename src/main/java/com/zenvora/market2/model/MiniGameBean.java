package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for the mini-game list (app API app_game_list).
 */
public class MiniGameBean extends BaseBean {

    private static final long serialVersionUID = 2206485909870719752L;
    /**
     * May be null. Check isSuccess() before get(0).
     */
    private List<MiniGameInfo> info;

    public List<MiniGameInfo> getInfo() {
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
     * Same object as getInfo(). It is non-null and non-empty once isSuccess() is true.
     */
    @Override
    public List getList() {
        return info;
    }

    /**
     * A listed H5 game with its play count (click) and description.
     */
    public static class MiniGameInfo extends MiniGameHotBean.MiniGameHotInfo {

        /**
         * Must not redeclare id, name, icon or h5src from MiniGameHotInfo, or Gson rejects the
         * class.
         */
        private static final long serialVersionUID = 251114919733385126L;
        private String click;
        private String game_desc;

        public String getClick() {
            return click;
        }

        public String getGame_desc() {
            return game_desc;
        }
    }
}
