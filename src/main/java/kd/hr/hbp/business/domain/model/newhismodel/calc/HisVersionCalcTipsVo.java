/*
 * The confirmation tips shown before a dated version is saved or submitted: the added, changed and
 * deleted stored versions, the version-to-id map and the three texts of the prompt.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc;

import java.util.Map;

/**
 * A plain holder with no checks. The three groups each carry their own version-to-tip map and
 * description, while the three top-level strings hold the prompt's texts; any part left unset
 * stays null.
 */
public class HisVersionCalcTipsVo {

    /*** 新增的版本*/
    private HisVersionCalcTipsData addData;

    /*** 修改的版本*/
    private HisVersionCalcTipsData updateData;

    /*** 删除的版本*/
    private HisVersionCalcTipsData deleteData;

    /*** 版本号与id*/
    private Map<String, String> idVersionMap;

    /*** 描述*/
    private String description;

    /*** 特别说明*/
    private String specialDescription;

    /*** 确认描述*/
    private String commitDescription;

    /**
     * Getters return the held objects themselves, not copies, so changes a caller makes to a group
     * or map show up here.
     */
    public HisVersionCalcTipsData getAddData() {
        return addData;
    }

    public void setAddData(HisVersionCalcTipsData addData) {
        this.addData = addData;
    }

    public HisVersionCalcTipsData getUpdateData() {
        return updateData;
    }

    public void setUpdateData(HisVersionCalcTipsData updateData) {
        this.updateData = updateData;
    }

    public HisVersionCalcTipsData getDeleteData() {
        return deleteData;
    }

    public void setDeleteData(HisVersionCalcTipsData deleteData) {
        this.deleteData = deleteData;
    }

    /**
     * Both key and value are strings, so ids are held as text, not as Long.
     */
    public Map<String, String> getIdVersionMap() {
        return idVersionMap;
    }

    public void setIdVersionMap(Map<String, String> idVersionMap) {
        this.idVersionMap = idVersionMap;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSpecialDescription() {
        return specialDescription;
    }

    public void setSpecialDescription(String specialDescription) {
        this.specialDescription = specialDescription;
    }

    public String getCommitDescription() {
        return commitDescription;
    }

    public void setCommitDescription(String commitDescription) {
        this.commitDescription = commitDescription;
    }

    /**
     * Each group prints through HisVersionCalcTipsData.toString as its map and description; an
     * unset group prints as null, and the three strings are wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "HisVersionCalcTipsVo{" +
                "addData=" + addData +
                ", updateData=" + updateData +
                ", deleteData=" + deleteData +
                ", idVersionMap=" + idVersionMap +
                ", description='" + description + '\'' +
                ", specialDescription='" + specialDescription + '\'' +
                ", commitDescription='" + commitDescription + '\'' +
                '}';
    }
}
