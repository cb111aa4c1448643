/*
 * Holds one game entry as six strings behind getters and setters, with no checks; id has a setter
 * but no getter here.
 */
package com.quaneno.app;

public class ListGamesPojo {

    /**
     * Package-private and null until set, so same-package code can read them directly.
     */
    String id, title, name, img_url, type, webview_url;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWebview_url() {
        return webview_url;
    }

    public void setWebview_url(String webview_url) {
        this.webview_url = webview_url;
    }
}
