package com.veldetix.sdk.packet;

/**
 * HTTP request methods used by the SDK's packets; the name is the method sent.
 */
public enum AFHttpMethodType {
    /**
     * process writes a body only for POST and PUT. A GET carries its query in the URL.
     */
    GET, POST, PUT
}
