/*
 * Result of fetching the JSON file: its local path on success, a message on failure.
 */
package com.dalmelia.apdemo.sri.domain;

public interface GetJsonFileInterface {
    void onSuccess(String jsonPath);

    void onFailure(String message);
}
