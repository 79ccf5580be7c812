/*
 * Stand-in for the host platform's AttachmentServiceHelper: the download URL is the file's URL
 * with the entity, permission item and primary key that guard it as query parameters.
 */
package kd.bos.servicehelper;

import kd.bos.attachment.DisposableUrlParam;

public class AttachmentServiceHelper {

    public static String genCustomAttachUrl(DisposableUrlParam params) {
        return params.getPath() + "?entityNum=" + params.getEntityNum() + "&permItem=" + params.getPermItem()
                + "&pkId=" + params.getPkId();
    }
}
