/*
 * Stand-in for the host platform's DisposableUrlParam: what a one-time download URL is built
 * from.
 */
package kd.bos.attachment;

/**
 * Plain bean of the entity number, path, permission item and record id.
 */
public class DisposableUrlParam {

    private String entityNum;

    private String path;

    private String permItem;

    private Long pkId;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPermItem() {
        return permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }
}
