// Stands in for the f1llib library (com.f1llib), which can't be had: checks a response body.
package com.f1llib.requestdata;

public interface ResponseValidator {

    /** Returns false to have an HTTP 200 answer reported as a failure. */
    boolean validate(String response);
}
