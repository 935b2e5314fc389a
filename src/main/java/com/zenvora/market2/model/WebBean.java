package com.zenvora.market2.model;

/**
 * Response bean for an article (article&op=glDetail); content is HTML.
 */
public class WebBean extends BaseBean {

    private static final long serialVersionUID = -933097616195499798L;
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
