package com.jallalin.eschool.data;

/**
 * A wrapper for API responses. Provides an error indicator,
 * plus an error message in case of failure and the response data in
 * case of success.
 */
public class ApiResult {

    /**
     * The defaults describe an error with no data. errorMessage keeps its placeholder unless a
     * caller sets it.
     */
    public boolean error = true;
    public Object data = null;
    public String errorMessage = "Unknown error";

    public ApiResult() {
    }

    public ApiResult(boolean error, Object data, String errorMessage) {
        this.error = error;
        this.data = data;
        this.errorMessage = errorMessage;
    }
}
