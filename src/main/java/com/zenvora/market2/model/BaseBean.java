package com.zenvora.market2.model;

import java.io.Serializable;
import java.util.List;

/**
 * The part every server reply shares: status, msg and the page number. Subclasses add their info
 * and narrow isSuccess.
 */
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 2840127716562098331L;

    /**
     * 1 success; 2 the data is unchanged since the md5 sent as "compare"; 3 (login only) the
     * account has no phone bound yet. Any other value is a failure whose reason is in msg.
     */
    protected int status;

    /**
     * The reason of a failure, or a short value on success (a join flag, a token).
     */
    private String msg;

    /**
     * The page this reply holds, counted from 1; 0 when the reply has no pages.
     */
    private int page;

    public boolean isSuccess() {
        // Statuses 2 and 3 are not success here; isLastest checks 2 on its own.
        return status == 1;
    }

    /**
     * True when the cached reply is still current, so its content is used instead of this one.
     */
    public boolean isLastest() {
        return status == 2;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns the same field as getPage.
     */
    public int getCurrentPage() {
        return page;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * The list that load-more appends the next page to; beans with a list override it. Null here.
     */
    public List getList() {
        // Beans that only return an object keep null, so they are not paged.
        return null;
    }

    /**
     * Base of every info class. The beans are Serializable, so each entry and its fields must be
     * too.
     */
    public static class BaseInfo implements Serializable {

        private static final long serialVersionUID = -6016417945410353530L;
    }
}
