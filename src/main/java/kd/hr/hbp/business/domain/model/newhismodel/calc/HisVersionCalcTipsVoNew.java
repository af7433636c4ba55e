/*
 * Collects the outcome of one version calculation in a form meant for the user. It holds the
 * resulting status value, three flags for whether the stored row must be updated, deleted, or a
 * new version added, and the status for that new version. The flags start false, so a fresh
 * instance asks for no database change until a setter turns one on.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc;

/**
 *<br/>@Description 版本计算面向用户的提示信息VO</>
 */
public class HisVersionCalcTipsVoNew {

    /*** 更新后的生失效状态*/
    private String dataStatusValue;

    /*** 是否需要修改数据库*/
    private boolean update = false;

    /*** 是否需要删除数据库*/
    private boolean delete = false;

    /*** 是否需要新增版本*/
    private boolean newVersion = false;

    /*** 新版本的生失效状态*/
    private String newVersionStatus;

    public String getDataStatusValue() {
        return dataStatusValue;
    }

    public void setDataStatusValue(String dataStatusValue) {
        this.dataStatusValue = dataStatusValue;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    /**
     * Setting newVersion does not fill newVersionStatus; that value has to be set separately.
     */
    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public String getNewVersionStatus() {
        return newVersionStatus;
    }

    public void setNewVersionStatus(String newVersionStatus) {
        this.newVersionStatus = newVersionStatus;
    }
}
