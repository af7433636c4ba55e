/*
 * Links a record version (id) to the version its attachments come from (sourceId). firstVersion
 * marks a first version, whose source has no stored attachments to read.
 */
package kd.hr.hbp.business.domain.model.newhismodel.attachment;

import java.io.Serializable;

public class HisAttachmentSourceIdBo implements Serializable {

    private static final long serialVersionUID = -2911387035520161449L;

    private Long id;

    private Long sourceId;

    private boolean firstVersion;

    public HisAttachmentSourceIdBo(Long id, Long sourceId, boolean firstVersion) {
        this.id = id;
        this.sourceId = sourceId;
        this.firstVersion = firstVersion;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public boolean isFirstVersion() {
        return firstVersion;
    }
}
