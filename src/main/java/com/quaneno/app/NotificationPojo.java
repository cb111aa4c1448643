/*
 * Holds one notification row exactly as the server sent it; title, message and date are plain
 * strings that Notifications sets and its adapter shows unchanged.
 */
package com.quaneno.app;

public class NotificationPojo {

    String title, message, date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
