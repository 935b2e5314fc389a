package com.zenvora.market2.model;

/**
 * Response bean for an uploaded picture (blv_upload.php); url is where it is stored.
 */
public class UploadBean extends BaseBean {

    private static final long serialVersionUID = 1589140233653489689L;
    /**
     * May be null even when isSuccess() is true, because it is not checked there.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
