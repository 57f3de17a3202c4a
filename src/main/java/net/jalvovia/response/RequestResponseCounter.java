package net.jalvovia.response;

import cz.msebera.android.httpclient.io.HttpTransportMetrics;

/**
 * Counts are plain fields without synchronization, so concurrent increments can be lost.
 */
public class RequestResponseCounter {
    /**
     * The meters are only stored; the counters below are kept apart from them.
     */
    private final HttpTransportMetrics requestMeter;
    private final HttpTransportMetrics responseMeter;
    private long requestCount = 0;
    private long responseCount = 0;

    /**
     * Creates a new RequestResponseCounter for counting requests and responses
     * @param requestMeter metrics object kept for the request side
     * @param responseMeter metrics object kept for the response side
     */
    public RequestResponseCounter(HttpTransportMetrics requestMeter, HttpTransportMetrics responseMeter) {
        this.requestMeter = requestMeter;
        this.responseMeter = responseMeter;
    }

    /**
     * Increments the request count
     */
    public void incrementRequests() {
        requestCount++;
    }

    /**
     * Increments the response count
     */
    public void incrementResponses() {
        responseCount++;
    }
}
