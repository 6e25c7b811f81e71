/*
 * Plain holder for a subtitle's text, starting empty, and its version date, starting null, with
 * unchecked setters.
 */
package com.eldabex.download;

import java.util.Date;

class Subtitle {
    protected String text = "";
    protected Date version = null;

    public String getText() {
        return this.text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public Date getVersion() {
        return this.version;
    }

    public void setVersion(Date value) {
        this.version = value;
    }
}
