/*
 * Stand-in for the uni-app runtime's API (not served by any registry here): the script callback a
 * module answers through.
 */
package io.dcloud.feature.uniapp.bridge;

/**
 * Only invoke is declared here; uni-app's UniJSCallback also has invokeAndKeepAlive, which keeps
 * the callback for later calls.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
