/*
 * Stores a request URL together with its response content and an MD5 code, keyed by the URL.
 */
package com.zenvora.market2.model;

import com.lidroid.xutils.db.annotation.Id;

/**
 * 网络请求数据的MODEL
 */
public class RequestModel {
    @Id
    private String url;

    /**
     * content and md5Code start as empty strings, so their getters return non-null values until a
     * setter stores null.
     */
    private String content = "";

    private String md5Code = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMd5Code() {
        return md5Code;
    }

    public void setMd5Code(String md5Code) {
        this.md5Code = md5Code;
    }
}
