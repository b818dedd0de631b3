/*
 * Upload entry read by RequestParams.toEntity; a null stream means it is skipped.
 */
package unnamed;

import java.io.InputStream;

final class FileWrapper {
    public InputStream stream;
    public String fileName;
    public String contentType;
}
