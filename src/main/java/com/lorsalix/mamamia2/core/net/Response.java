/*
 * Holds the per-item record that HttpClient hands to its listeners and that ForumApi parses.
 */
package com.lorsalix.mamamia2.core.net;

/**
 * Answers of the HttpClient.
 */
public class Response {

    /**
     * Transport outcome of one request item: the HTTP status and body, or the error that stopped
     * the exchange.
     */
    public static class ApiRecord {
        public int status = -1;             // -1 when no answer came
        public byte[] body;
        public Exception error;
        public boolean fromCache;           // delivered from ApiItem.cachedBody, no network

        /**
         * A 2xx status counts only when there is no error, so a record marked failed after a parse
         * error reads as not ok.
         */
        public boolean isOk() {
            return error == null && status >= 200 && status < 300;
        }
    }
}
