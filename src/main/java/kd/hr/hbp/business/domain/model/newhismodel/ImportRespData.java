/*
 * Extends VersionChangeRespData with an import type and a list of returned data ids. One object
 * thus carries the event id, entity number and processed rows from the parent together with the
 * import fields.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * importType and pkIds have package access, so code in the same package can reach them without the
 * getters.
 */
@SdkPublic
public class ImportRespData extends VersionChangeRespData {

    /**
     * 版本返回导入类型
     */
    String importType;
    /**
     * 返回的数据ID集合
     */
    List<Object> pkIds;

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    /**
     * Prints only importType and pkIds; the inherited eventId, entityNumber and rows are read
     * through the parent's getters.
     */
    @Override
    public String toString() {
        return "ImportRespData{" +
                "importType='" + importType + '\'' +
                ", pkIds=" + pkIds +
                '}';
    }
}
