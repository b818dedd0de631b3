package com.ralnenor;

import java.io.IOException;

/**
 * Represents an interceptor for requests.
 */
public interface RequestInterceptor {
    /**
     * An interceptor that does nothing. This interceptor will always return null.
     */
    RequestInterceptor NO_OP = new RequestInterceptor() {
        // Returning null means no response was produced for the request.
        @Override
        public Response intercept(Request request, RequestContext context) {
            return null;
        }
    };

    /**
     * Intercepts a request.
     *
     * @param request The request to intercept
     * @param context The context of the request
     * @return The resulting response, or null
     */
    Response intercept(Request request, RequestContext context) throws IOException;
}
