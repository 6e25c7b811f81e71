/*
 * Plain holder for a schedule: a version date, null until set, and four string settings that start
 * as empty strings. Getters and setters store and return values as given, with no checks.
 */
package com.eldabex.download;

import java.util.Date;

class Schedule {
    protected Date version = null;
    protected String reset = "";
    protected String capture = "";
    protected String standby = "";
    protected String demand = "";

    public Date getVersion() {
        return this.version;
    }

    public void setVersion(Date value) {
        this.version = value;
    }

    public String getReset() {
        return this.reset;
    }

    public void setReset(String value) {
        this.reset = value;
    }

    public String getCapture() {
        return this.capture;
    }

    public void setCapture(String value) {
        this.capture = value;
    }

    public String getStandby() {
        return this.standby;
    }

    public void setStandby(String value) {
        this.standby = value;
    }

    public String getDemand() {
        return this.demand;
    }

    public void setDemand(String value) {
        this.demand = value;
    }
}
