/*
 * Stand-in for the platform's FileServiceExtFactory: the real path of an attachment is its stored,
 * URL-encoded address decoded.
 */
package kd.bos.fileservice.extension;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileServiceExtFactory {

    public static AttachFileServiceExt getAttachFileServiceExt() {
        return new AttachFileServiceExt();
    }

    public static class AttachFileServiceExt {

        public String getRealPath(String path) {
            try {
                return URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
