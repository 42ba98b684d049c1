package com.jallalin.eschool.data;

/**
 * A wrapper for API responses. Provides a success/error indicator,
 * plus an error message in case of failure and the response data in
 * case of success.
 */
public class ApiResult {

    /**
     * The defaults describe a success with no data. errorMessage keeps its placeholder unless a
     * caller sets it.
     */
    public boolean success = true;
    public Object data = null;
    public String errorMessage = "Unknown error";

    public ApiResult() {
    }

    public ApiResult(boolean success, Object data, String errorMessage) {
        this.success = success;
        this.data = data;
        this.errorMessage = errorMessage;
    }
}
