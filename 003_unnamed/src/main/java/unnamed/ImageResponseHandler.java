package unnamed;

import android.os.Message;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Handles responses whose content type is image/jpeg or image/png and passes the
 * raw response bytes on as a message.
 */
public final class ImageResponseHandler extends TextResponseHandler {

    /**
     * Content-Type must equal one of these exactly, so a value with parameters such as "image/png;
     * charset=binary" is rejected.
     */
    private static String[] allowedContentTypes = new String[] { "image/jpeg", "image/png" };

    /**
     * Creates new image ResponseHandler with predefined allowed types (content-types)
     */
    public ImageResponseHandler() {
        super();
    }

    /**
     * Posts a failure message (what = 1) carrying the error and the response body.
     */
    @Override
    protected final void onFailure(Throwable e, byte[] responseBody) {
        // The message object is {error, body}; the body is null when the response is rejected
        // before it is read.
        sendMessage(obtainMessage(1, new Object[] { e, responseBody }));
    }

    // Methods which emulate android's Handler and Message methods
    @Override
    protected final void handleMessage(Message msg) {
        switch(msg.what) {
            case 0:
                // Success: only the status code is read
                ((Integer) ((Object[]) msg.obj)[0]).intValue();
                break;
            case 1:
                // Failure: nothing further to do
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Checks the content type and status of the response and posts a success or failure message.
     * @param response the underlying HttpResponse
     */
    @Override
    final void handleResponse(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        Header[] contentTypeHeaders = response.getHeaders("Content-Type");
        byte[] responseBody = null;
        // Zero or several Content-Type headers are rejected before the body is read.
        if(contentTypeHeaders.length != 1) {
            //malformed/ambiguous HTTP Header, ABORT!
            onFailure(new HttpResponseException(status.getStatusCode(), "None, or more than one, Content-Type Header found!"), responseBody);
            return;
        }
        Header contentTypeHeader = contentTypeHeaders[0];
        boolean foundAllowedContentType = false;
        for(String anAllowedContentType : allowedContentTypes) {
            if(anAllowedContentType.equals(contentTypeHeader.getValue())) {
                foundAllowedContentType = true;
            }
        }
        if(!foundAllowedContentType) {
            //Content-Type not in allowed list, ABORT!
            onFailure(new HttpResponseException(status.getStatusCode(), "Content-Type not allowed!"), responseBody);
            return;
        }
        try {
            HttpEntity entity = null;
            HttpEntity temp = response.getEntity();
            if(temp != null) {
                // Buffering reads the entity into memory so its bytes can be taken in one piece.
                entity = new BufferedHttpEntity(temp);
            }
            responseBody = EntityUtils.toByteArray(entity);
        } catch(IOException e) {
            onFailure(e, (byte[])null);
        }

        // Any status of 300 or more, redirects included, is a failure; the body read above goes
        // along with the error.
        if(status.getStatusCode() >= 300) {
            onFailure(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody);
        } else {
            // The success payload is {Integer status, byte[] body}, which matches the cast in
            // handleMessage case 0.
            sendMessage(obtainMessage(0, new Object[] { Integer.valueOf(status.getStatusCode()), responseBody }));
        }
    }
}
