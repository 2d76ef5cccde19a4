/*
 * Maps HTTP status codes, and the status numbers inside JSON error replies, to a small set of
 * outcomes, each carrying its code and a description.
 */
package com.zenrelix.callbox;

enum SpRecordResult {
    SUCCESS(200, "Request completed successfully"),
    BAD_REQUEST(400, "Invalid request. Invalid JSON data in the body of the request."),
    UNAUTHORIZED(401, "Authentication was unsuccessful."),
    NOT_FOUND(404, "Requested resource doesn't exist."),
    TOO_MANY_REQUESTS(429, "Too many requests. The request is bounced due to exceeded frequency of requests."),
    INTERNAL_SERVER_ERROR(500, "Internal server error."),
    ;

    /**
     * The numeric code the constant was built with, e.g. 429 for TOO_MANY_REQUESTS.
     */
    private int id;
    public int getId() {
        return id;
    }

    private String name;
    public String getName() {
        return name;
    }

    SpRecordResult(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Unlisted codes such as 403 or 503 map to INTERNAL_SERVER_ERROR, so callers never receive
     * null.
     */
    public static SpRecordResult getResult(int id) {
        SpRecordResult result;
        switch (id) {
            case 400:
                result = BAD_REQUEST;
                break;
            case 401:
                result = UNAUTHORIZED;
                break;
            case 404:
                result = NOT_FOUND;
                break;
            case 429:
                result = TOO_MANY_REQUESTS;
                break;
            case 200:
                result = SUCCESS;
                break;
            case 500:
                result = INTERNAL_SERVER_ERROR;
                break;
            default:
                result = INTERNAL_SERVER_ERROR;
                break;
        }

        return result;
    }
}
