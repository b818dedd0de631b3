/*
 * Wraps one file as a part of a multipart upload owned by a SimpleMultipartEntity. The part header
 * is built once, in the constructor, from the owner's pieces. getContentLength adds the header,
 * the file size and the trailing owner constant a. writeTo emits those same bytes in that order
 * and reports each written chunk to the owner's progress counter.
 */
package com.loopj.android.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 异步上传文件的时候所实现的文件的包装
 */
class FilePart {

    final SimpleMultipartEntity owner;

    public File file;
    public byte[] header;

    public FilePart(SimpleMultipartEntity simpleMultipartEntity, String key, File file, String type, String customFileName) {
        owner = simpleMultipartEntity;
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the file's
        // own name in the header.
        header = createHeader(key,
                TextUtils.isEmpty(customFileName) ? file.getName() : customFileName, type);
        this.file = file;
    }

    /**
     * 封装请求头
     */
    private byte[] createHeader(String key, String fileName, String type) {
        // The bytes go to an in-memory stream; if an IOException is logged, whatever was written
        // so far is returned as the header.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(owner.e);
            bos.write(owner.a(key, fileName));
            bos.write(owner.b(type));
            bos.write(SimpleMultipartEntity.b_2);
            bos.write(SimpleMultipartEntity.a);
        } catch (IOException e) {
            Log.e("SimpleMultipartEntity", "createHeader ByteArrayOutputStream exception", e);
        }
        return bos.toByteArray();
    }

    /**
     * 总的长度：请求头、文件和结尾的换行
     */
    public long getContentLength() {
        // Must equal the byte count writeTo emits; for a 1000-byte file and a 120-byte header this
        // is 1120 plus a.length.
        return file.length() + SimpleMultipartEntity.a.length + header.length;
    }

    /**
     * 写入请求头和文件内容，因为文件是以流发送出去的，所以参数是流
     */
    public void writeTo(OutputStream outputStream) throws IOException {
        /**
         * 写入请求头
         */
        outputStream.write(header);
        owner.updateProgress(header.length);

        /**
         * 写入请求体
         */
        FileInputStream inputStream = new FileInputStream(file);
        // The file is copied in reads of up to 4096 bytes; a 10000-byte file usually takes 4096,
        // 4096 and 1808, and each read is reported to progress.
        final byte[] tmp = new byte[4096];
        int l;
        while ((l = inputStream.read(tmp)) != -1) {
            outputStream.write(tmp, 0, l);
            owner.updateProgress(l);
        }
        outputStream.write(SimpleMultipartEntity.a);
        owner.updateProgress(SimpleMultipartEntity.a.length);
        outputStream.flush();
        b.a(inputStream);
    }
}
