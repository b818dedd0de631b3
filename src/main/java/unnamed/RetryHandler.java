package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

final class RetryHandler implements HttpRequestRetryHandler {

    // Don't retry if these are the exceptions
    private static HashSet noRetryClasses = new HashSet();
    // Retry if thrown these types
    private static HashSet retryClasses = new HashSet();


    static {
        noRetryClasses.add(InterruptedIOException.class);
        noRetryClasses.add(SSLHandshakeException.class);

        retryClasses.add(NoHttpResponseException.class);
        retryClasses.add(UnknownHostException.class);
        retryClasses.add(SocketException.class);
    }

    private final int maxRetries;

    public RetryHandler() {
        // Retries stop once failCount exceeds 5, so at most five retries follow the first attempt.
        this.maxRetries = 5;
    }

    @Override
    public final boolean retryRequest(IOException exception, int failCount, HttpContext context) {
        // Starts true, so an exception on no list is retried even after the request was sent,
        // unless the POST check below refuses it.
        boolean retry = true;

        boolean sent;
        Boolean b = (Boolean) context.getAttribute("http.request_sent");
        sent = (b != null && b.booleanValue());

        // The checks run in order: the count limit beats the no-retry list, which beats the retry
        // list.
        if(failCount > maxRetries) {
            // Do not retry if over max retry count
            retry = false;
        } else if(matchesAny(noRetryClasses, exception)) {
            // Do not retry on interrupted I/O or SSL handshake exceptions
            retry = false;
        } else if(matchesAny(retryClasses, exception)) {
            // Retry on provided exceptions
            retry = true;
        } else if(!sent) {
            // Retry if the request was not sent yet
            retry = true;
        }

        if(retry) {
            // Do not retry POST requests
            HttpUriRequest cur = (HttpUriRequest) context.getAttribute("http.request");
            // Any POST is refused here, whatever the checks above decided.
            retry = !(cur.getMethod().equals("POST"));
        }

        if(retry) {
            // Blocks the calling thread for 1.5 s before each retry; SystemClock.sleep does not
            // stop on interrupt.
            SystemClock.sleep(1500L);
        } else {
            exception.printStackTrace();
        }

        return retry;
    }

    private static boolean matchesAny(HashSet hashSet, Throwable exception) {
        // isInstance also matches subclasses, e.g. ConnectException counts as a SocketException.
        for(Class items : (HashSet<Class>) hashSet) {
            if(items.isInstance(exception))
                return true;
        }
        return false;
    }
}
