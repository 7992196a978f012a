/*
 * Stand-in for the unavailable jspSmartUpload component, written from its
 * callers in this repository: no multipart parsing, the form fields are
 * those of the page's request.
 */
package com.jspsmart.upload;

import javax.servlet.http.HttpServletRequest;

public class SmartUpload {

    private HttpServletRequest request = null;

    public void initialize(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return this.request;
    }
}
