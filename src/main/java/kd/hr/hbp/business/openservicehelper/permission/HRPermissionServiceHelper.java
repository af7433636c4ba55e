/*
 * Static facade over the hrcs permission services, always routed through
 * HRMServiceHelper.invokeHRMPService with the app code, service name and remote method name, then
 * the method's own arguments. The authorized-organization and team queries share PERM_SERVICE_APP
 * and PERM_SERVICE_NAME and the same five parameters, differing only in remote method and result
 * type. The role-management methods call IHRCSPermManageService under the same PERM_SERVICE_APP and
 * return every response as HrApiResponse. No state is kept between calls.
 */
package kd.hr.hbp.business.openservicehelper.permission;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.sdk.annotation.SdkService;

/**
 * 权限服务
 *
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "权限服务")
public class HRPermissionServiceHelper {

    /**
     * 权限服务的应用编码
     */
    private static final String PERM_SERVICE_APP = "hrcs";

    /**
     * 权限服务名称
     */
    private static final String PERM_SERVICE_NAME = "IHRCSBizDataPermissionService";

    /**
     * 获取人员对应的行政组织业务数据权限
     *
     * @param userId       用户ID
     * @param appId        应用ID，{@value kd.hr.hbp.common.model.perm.UserDataPermVariable#APP_ID_ALL}代表不区分应用
     * @param entityNumber 业务对象编码
     * @param permItemId   权限项ID
     * @param propKey      属性名称
     * @return
     */
    public static AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Arguments are passed as varargs in the order userId, appId, entityNumber, permItemId,
        // propKey, and the remote method must take them in this order. Its result must be an
        // AuthorizedOrgResult or null, or the return throws ClassCastException.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, PERM_SERVICE_NAME, "getAuthorizedAdminOrgSet", userId, appId, entityNumber, permItemId, propKey);
    }


    /**
     * 获取人员对应的行政组织业务数据权限（适用于基础资料中的【行政组织】属性和基础资料的【人力业务单元】属性，
     * 此方法和getAuthorizedAdminOrgSet唯一区别是此方法不会转换成业务单元，适用于此两种属性的F7查询，
     * 如果用于其他场景，其他场景拿到的是行政组织而不是业务单元）
     * AuthorizedOrgResult.authorizedOrg，暂时返回null，业务细节实现在hbpm中，一期不会触发权限控制项
     *
     * @param userId       用户ID
     * @param appId        应用ID，{@value kd.hr.hbp.common.model.perm.UserDataPermVariable#APP_ID_ALL}代表不区分应用
     * @param entityNumber 业务对象编码
     * @param permItemId   权限项ID
     * @param propKey      属性名称
     * @return 应用Id為4時，不包含是否有“下任职组织”或是“任职组织”时的返回信息
     */
    public static AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Same argument order and result type as getAuthorizedAdminOrgSet; only the remote method
        // name getAuthorizedAdminOrgsF7 differs.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, PERM_SERVICE_NAME, "getAuthorizedAdminOrgsF7", userId, appId, entityNumber, permItemId, propKey);
    }


    /**
     * 获取人员对应的行政组织业务数据权限
     * AuthorizedOrgResultWithSub.authorizedOrg 不考虑此边界
     *
     * @param userId       用户ID
     * @param appId        应用ID，{@value kd.hr.hbp.common.model.perm.UserDataPermVariable#APP_ID_ALL}代表不区分应用
     * @param entityNumber 业务对象编码
     * @param permItemId   权限项ID
     * @param propKey      属性名称
     * @return
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Returns AuthorizedOrgResultWithSub instead of AuthorizedOrgResult; a remote result of
        // any other type throws ClassCastException here.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, PERM_SERVICE_NAME, "getAuthorizedAdminOrgsWithSub", userId, appId, entityNumber, permItemId, propKey);
    }


    /**
     * 获取人员对应的行政组织业务数据权限（适用于基础资料中的【行政组织】属性和基础资料的【人力业务单元】属性，
     * 此方法和getAuthorizedAdminOrgsWithSub唯一区别是此方法不会转换成业务单元，适用于此两种属性的F7查询，
     * 如果用于其他场景，其他场景拿到的是行政组织而不是业务单元）
     * AuthorizedOrgResultWithSub.authorizedOrg，暂时返回null，业务细节实现在hbpm中，一期不会触发权限控制项
     *
     * @param userId       用户ID
     * @param appId        应用ID，{@value kd.hr.hbp.common.model.perm.UserDataPermVariable#APP_ID_ALL}代表不区分应用
     * @param entityNumber 业务对象编码
     * @param permItemId   权限项ID
     * @param propKey      属性名称
     * @return
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgsF7WithSubInfo(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // F7 counterpart of getAuthorizedAdminOrgsWithSub, with the same parameters and result
        // type and the remote name getAuthorizedAdminOrgsF7WithSubInfo.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, PERM_SERVICE_NAME, "getAuthorizedAdminOrgsF7WithSubInfo", userId, appId, entityNumber, permItemId, propKey);
    }


    /**
     * 获取人员对应的团队业务数据权限
     * AuthorizedOrgTeamResult.authorizedOrg，taskId为空，任务实现在hbpm中，暂时不会触发权限控制
     *
     * @param userId       用户ID
     * @param appId        应用ID，{@value kd.hr.hbp.common.model.perm.UserDataPermVariable#APP_ID_ALL}代表不区分应用
     * @param entityNumber 业务对象编码
     * @param permItemId   权限项ID
     * @param propKey      属性名称
     * @return
     */
    public static AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Team queries return AuthorizedOrgTeamResult but keep the same five-argument order as the
        // organization queries.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, PERM_SERVICE_NAME, "getAuthorizedOrgTeams", userId, appId, entityNumber, permItemId, propKey);
    }

    /**
     * 获取人员对应的团队业务数据权限 【人力团队】F7查询过滤条件
     * AuthorizedOrgResult.authorizedOrg，暂时返回null，业务细节实现在hbpm中，一期不会触发权限控制项
     *
     * @param userId       用户ID
     * @param appId        应用ID，{@value kd.hr.hbp.common.model.perm.UserDataPermVariable#APP_ID_ALL}代表不区分应用
     * @param entityNumber 业务对象编码
     * @param permItemId   权限项ID
     * @param propKey      属性名称
     * @return
     */
    public static AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // F7 form of getAuthorizedOrgTeams; because the service name is shared, both reach
        // IHRCSBizDataPermissionService.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, PERM_SERVICE_NAME, "getAuthorizedOrgTeamsF7", userId, appId, entityNumber, permItemId, propKey);
    }

    /**
     * 个人角色分配
     *
     * @param userId       分配角色用户id
     * @param roleNumber   目标角色number
     * @param validStart   分配起时间
     * @param validEnd     分配截止时间
     * @param isCustomData 业务参数
     * @param bucaPermData 业务单元容器{key=业务单元，VALUE=针对该业务单元赋予权限的范围，即入参中的bucaPermData}
     * @param creatorId    操作人用户id
     * @return
     */
    public static HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd, boolean isCustomData, Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId) {
        // Uses a different service, IHRCSPermManageService, under the same hrcs app. isCustomData
        // is autoboxed and all seven arguments go in declared order, with bucaPermData mapping
        // each business unit ID to its permission scope.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, "IHRCSPermManageService", "userAssignRole", userId, roleNumber, validStart, validEnd, isCustomData, bucaPermData, creatorId);
    }

    /**
     * 个人角色删除
     *
     * @param userId     目标用户id
     * @param roleNumber 目标角色number
     * @return
     */
    public static HrApiResponse deleteUserRole(long userId, String roleNumber) {
        // userId is a primitive long here, so callers cannot pass null, unlike the boxed IDs
        // elsewhere; it is boxed again for the varargs call.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, "IHRCSPermManageService", "deleteUserRole", userId, roleNumber);
    }

    /**
     * 角色分配信息延期
     *
     * @param relatId
     * @param validStart
     * @param validEnd
     * @return
     */
    public static HrApiResponse delayUserRoleByRelatId(Long relatId, Date validStart, Date validEnd) {
        // Works on one role-assignment record identified by relatId rather than on a user and role
        // pair; the new validity window is sent as start, then end.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, "IHRCSPermManageService", "delayUserRoleByRelatId", relatId, validStart, validEnd);
    }

    /**
     * 角色分配信息删除
     *
     * @param relatId
     * @return
     */
    public static HrApiResponse deleteUserRoleByRelatId(Long relatId) {
        // Removes the assignment record by relatId alone, the counterpart of deleteUserRole, which
        // identifies it by user and role number.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, "IHRCSPermManageService", "deleteUserRoleByRelatId", relatId);
    }

    /**
     * 角色列表查询
     *
     * @param pageIndex
     * @param pageSize
     * @param enable    false、true
     * @return
     */
    public static HrApiResponse getRoleList(String pageIndex, String pageSize, String enable) {
        // The paging values and the enable flag are passed as strings; this helper neither parses
        // nor checks them before forwarding.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, "IHRCSPermManageService", "getRoleList", pageIndex, pageSize, enable);
    }

    /**
     * 通过角色编码获取角色维度列表
     *
     * @param roleNumber
     * @return
     */
    public static HrApiResponse getRoleDimsByRoleNumber(String roleNumber) {
        // Forwards only the role number and returns whatever the remote method returns as an
        // HrApiResponse.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, "IHRCSPermManageService", "getRoleDimsByRoleNumber", roleNumber);
    }

    /**
     * 建立用户组织复制助手
     *
     * @param userId 操作人
     * @param orgId  目标用户组织id
     * @return
     */
    public static HrApiResponse createPermFile(Long userId, Long orgId, LocaleString description) {
        // Sends userId, orgId and description in that order; the LocaleString object itself is
        // placed in the argument list.
        return HRMServiceHelper.invokeHRMPService(PERM_SERVICE_APP, "IHRCSPermManageService", "createPermFile", userId, orgId,description);
    }
}
