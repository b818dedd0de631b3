/*
 * Collects request parameters in three concurrent maps and renders them as a debug string, a
 * URL-encoded query string or an HTTP entity. Plain and multi-valued parameters travel together in
 * form and query output. Any file entry switches toEntity to a multipart body, and in toString a
 * file appears only as FILE. ConcurrentHashMap gives no iteration order, so parameter order in
 * every output is unspecified.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * A collection of string request parameters or files to send along with requests.
 */
public final class RequestParams {
    /**
     * Charset for the form entity and the query string.
     */
    private static String ENCODING = "UTF-8";
    /**
     * This map contains all url parameters, which can be sent as GET param or POST body
     */
    protected ConcurrentHashMap urlParams;
    /**
     * This map stores stream parameters, which are uploaded to the server as files
     */
    protected ConcurrentHashMap fileParams;
    /**
     * This map is used to store parameter of multiple values, e.g. {"key":["value1","value2","value3"]}
     */
    protected ConcurrentHashMap multipleParams;

    /**
     * Raw maps: urlParams maps String to String, fileParams maps String to FileWrapper, and
     * multipleParams maps String to an ArrayList of String, as the casts in the readers require.
     */
    public RequestParams() {
        this.urlParams = new ConcurrentHashMap();
        this.fileParams = new ConcurrentHashMap();
        this.multipleParams = new ConcurrentHashMap();
    }

    /**
     * Adds String value to request param.
     *
     * @param key   new Param
     * @param param new Param
     */
    public final void put(String key, String param) {
        // ConcurrentHashMap rejects null keys and values, so a null key or value is ignored
        // instead of throwing, and an existing key is overwritten.
        if (key != null && param != null) {
            urlParams.put(key, param);
        }
    }

    /**
     * Returns a String representation of contained request parameters
     *
     * @return String containing generated parameter names and their values
     */
    @Override
    public final String toString() {
        // Output is not URL-encoded: put("q", "a b") appears as q=a b here, whereas getParamString
        // gives q=a+b.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) urlParams.entrySet()) {
            if (builder.length() > 0)
                builder.append("&");

            builder.append((String) entry.getKey());
            builder.append("=");
            builder.append((String) entry.getValue());
        }
        for (Map.Entry entry : (Set<Map.Entry>) fileParams.entrySet()) {
            if (builder.length() > 0)
                builder.append("&");

            builder.append((String) entry.getKey());
            builder.append("=");
            builder.append("FILE");
        }
        // Each value of a multi-valued key is written as its own key=value pair.
        for (Map.Entry entry : (Set<Map.Entry>) multipleParams.entrySet()) {
            if (builder.length() > 0)
                builder.append("&");

            for (String val : (ArrayList<String>) entry.getValue()) {
                if (((ArrayList) entry.getValue()).indexOf(val) != 0)
                    builder.append("&");
                builder.append((String) entry.getKey());
                builder.append("=");
                builder.append(val);
            }
        }

        return builder.toString();
    }

    /**
     * Returns an HttpEntity containing all request parameters
     */
    public final HttpEntity toEntity() {
        HttpEntity entity = null;

        // Any file entry forces multipart; otherwise only urlParams and multipleParams are sent,
        // URL-encoded as a form.
        if (!fileParams.isEmpty()) {
            MultipartBuilder multipartEntity = new MultipartBuilder();

            // Add string params
            for (Map.Entry entry : (Set<Map.Entry>) urlParams.entrySet()) {
                multipartEntity.addPart((String) entry.getKey(), (String) entry.getValue());
            }

            // Add file params
            int currentIndex = 0;
            // Position of the final file entry in iteration order, passed on as isLast.
            int lastIndex = fileParams.entrySet().size() - 1;

            for (Map.Entry entry : (Set<Map.Entry>) fileParams.entrySet()) {
                FileWrapper file = (FileWrapper) entry.getValue();
                // Entries without a stream add no part. A missing file name becomes nofilename,
                // and a missing content type selects the addPart overload without one.
                if (file.stream != null) {
                    boolean isLast = currentIndex == lastIndex;
                    if (file.contentType != null) {
                        multipartEntity.addPart((String) entry.getKey(), file.fileName != null ? file.fileName
                                : "nofilename", file.stream, file.contentType, isLast);
                    } else {
                        multipartEntity.addPart((String) entry.getKey(), file.fileName != null ? file.fileName
                                : "nofilename", file.stream, isLast);
                    }
                }
                currentIndex++;
            }

            // Add multiple-value params
            for (Map.Entry entry : (Set<Map.Entry>) multipleParams.entrySet()) {
                for (String val : (ArrayList<String>) entry.getValue()) {
                    multipartEntity.addPart((String) entry.getKey(), val);
                }
            }

            entity = multipartEntity;
        } else {
            try {
                // If the charset is rejected, the exception is only printed and null is returned.
                entity = new UrlEncodedFormEntity(toNameValuePairs(), ENCODING);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return entity;
    }

    /**
     * Flattens urlParams, then every value of multipleParams, into name/value pairs; file entries
     * are excluded.
     */
    private final List toNameValuePairs() {
        List lparams = new LinkedList();
        for (Map.Entry entry : (Set<Map.Entry>) urlParams.entrySet()) {
            lparams.add(new BasicNameValuePair((String) entry.getKey(), (String) entry.getValue()));
        }
        for (Map.Entry entry : (Set<Map.Entry>) multipleParams.entrySet()) {
            for (String val : (ArrayList<String>) entry.getValue()) {
                lparams.add(new BasicNameValuePair((String) entry.getKey(), val));
            }
        }
        return lparams;
    }

    /**
     * Query-string form of the same pairs, for example a=1&b=x+y for the values 1 and "x y".
     */
    protected final String getParamString() {
        return URLEncodedUtils.format(toNameValuePairs(), ENCODING);
    }

}
