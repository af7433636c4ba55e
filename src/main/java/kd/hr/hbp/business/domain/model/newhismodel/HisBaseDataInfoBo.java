/*
 * The settings of a history-model F7 (base-data) field on a form: whether it picks current rows
 * or versions, which filters it shows, and the field that holds the effective date it is read at.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

/**
 * Setters store values as given with no checks. Every boolean starts false, so a new instance
 * picks history versions rather than current rows and shows neither used nor disabled data until
 * set.
 */
public class HisBaseDataInfoBo {

    /*** 字段标识*/
    private String fieldName;

    /*** 是否选择当前版本（true:基础资料，false:历史版本）*/
    private boolean selData;

    /*** 是否显示已使用*/
    private boolean showUsed;

    /*** 是否显示禁用数据*/
    private boolean showDisableData;

    /*** 生效日期字段*/
    private String bsedField;

    /*** 生效日期字段类型*/
    private String effDateFieldType;

    /*** 是否显示生效日期控件*/
    private boolean showEffDateControl;

    /*** 是否显示当前编码和名称*/
    private boolean showCurrentNumAndName;

    /**
     * Null until setFieldName is called; nothing here checks that the name matches a field on the
     * form.
     */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isSelData() {
        return selData;
    }

    public void setSelData(boolean selData) {
        this.selData = selData;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isShowDisableData() {
        return showDisableData;
    }

    public void setShowDisableData(boolean showDisableData) {
        this.showDisableData = showDisableData;
    }

    public String getBsedField() {
        return bsedField;
    }

    /**
     * Takes the name of the field that holds the date the F7 is read at; that field's type is set
     * separately through setEffDateFieldType.
     */
    public void setBsedField(String bsedField) {
        this.bsedField = bsedField;
    }

    public String getEffDateFieldType() {
        return effDateFieldType;
    }

    public void setEffDateFieldType(String effDateFieldType) {
        this.effDateFieldType = effDateFieldType;
    }

    /**
     * False unless set, so the effective-date control stays hidden by default.
     */
    public boolean isShowEffDateControl() {
        return showEffDateControl;
    }

    public void setShowEffDateControl(boolean showEffDateControl) {
        this.showEffDateControl = showEffDateControl;
    }

    public boolean isShowCurrentNumAndName() {
        return showCurrentNumAndName;
    }

    public void setShowCurrentNumAndName(boolean showCurrentNumAndName) {
        this.showCurrentNumAndName = showCurrentNumAndName;
    }

    /**
     * Wraps the three string fields in single quotes, so an unset field prints as 'null', the same
     * as the text null; booleans print as true or false.
     */
    @Override
    public String toString() {
        return "HisBaseDataInfoBo{" +
                "fieldName='" + fieldName + '\'' +
                ", selData=" + selData +
                ", showUsed=" + showUsed +
                ", showDisableData=" + showDisableData +
                ", bsedField='" + bsedField + '\'' +
                ", effDateFieldType='" + effDateFieldType + '\'' +
                ", showEffDateControl=" + showEffDateControl +
                ", showCurrentNumAndName=" + showCurrentNumAndName +
                '}';
    }
}
