/*
 * Plain holder for a source: a version date and integer id, type and origin starting at zero; the
 * setters store values as given without checking them.
 */
package com.eldabex.download;

import java.util.Date;

class Source {
    protected Date version = null;
    protected int sourceId = 0;
    protected int sourceType = 0;
    protected int sourceOrigin = 0;

    public Date getVersion() {
        return this.version;
    }

    public void setVersion(Date value) {
        this.version = value;
    }

    public int getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(int value) {
        this.sourceId = value;
    }

    public int getSourceType() {
        return this.sourceType;
    }

    public void setSourceType(int value) {
        this.sourceType = value;
    }

    public int getSourceOrigin() {
        return this.sourceOrigin;
    }

    public void setSourceOrigin(int value) {
        this.sourceOrigin = value;
    }
}
