/*
 * The attachments of one attachment panel (attachKey) of one record (id) of an entity: a list of
 * attachment maps (uid, name, size, url, ...). remove asks that the panel's stored attachments be
 * cleared before these are written.
 */
package kd.hr.hbp.common.model.hismodel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class HisAttachmentBo implements Serializable {

    private static final long serialVersionUID = 6309419930712954113L;

    private String attachKey;

    private Long id;

    private String entityNumber;

    private List<Map<String, Object>> attachments;

    private boolean remove;

    public String getAttachKey() {
        return attachKey;
    }

    public void setAttachKey(String attachKey) {
        this.attachKey = attachKey;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }
}
