package com.galridex.reader.network;

/**
 * A reader API answer: its body and HTTP status code.
 */
public class ServiceResponse {
    private final String response;
    private final int statusCode;

    public ServiceResponse(String response, int statusCode) {
        this.response = response;
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
