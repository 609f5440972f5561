/*
 * Every method has an empty body, so a subclass overrides only the answers it handles and the rest
 * are ignored.
 */
package com.weldemex.listener;

import com.androidquery.callback.AjaxStatus;

/**
 * Answers of a request to the school server; subclasses override what they need.
 */
public class ResultCallback {
    /** A reply with a body. */
    public void callback(String url, String object, AjaxStatus ajaxStatus) {
    }

    /** No body came back. */
    public void error(String url, AjaxStatus ajaxStatus) {
    }

    public void update(String url, String object, AjaxStatus ajaxStatus) {
    }
}
