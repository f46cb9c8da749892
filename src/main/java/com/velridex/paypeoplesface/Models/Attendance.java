package com.velridex.paypeoplesface.Models;

import java.io.Serializable;

/**
 * One attendance entry as a list row shows it. Passed to FaceDetails and ReshootActivity as an
 * intent extra, hence Serializable.
 */
public class Attendance implements Serializable {

    private String project_id;
    private String btnType;
    private String datetime;
    private String tag;
    private String imageSrc;
    private boolean sync;
    private String statusCode;
    private String response;
    private String status;

    public void setProject_id(String project_id) {
        this.project_id = project_id;
    }

    public String getBtnType() {
        return btnType;
    }

    public void setBtnType(String btnType) {
        this.btnType = btnType;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
