/*
 * Adds the shared steps of an initialization batch on top of the parent's message handling:
 * timeline validation, status changes of imported rows, and rollback. Imported rows carry a batch
 * number and a status among processing "0", verified "1" and completed "2". Each change method
 * fixes a source and target status, then rewrites the matching rows page by page. Rollback deletes
 * the batch's processing or verified rows, either all of them or only those whose ids the
 * mid-table service maps to this task, and reports each deleted row as a success for its mid-table
 * ids.
 */
package kd.hr.hbp.business.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelInitController;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.init.InitSceneEnum;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkService;

@SdkService(name = "初始化公共抽象类")
public abstract class AbstractInitDomainDataService extends AbstractConsumerHandleService {
    private static final Log LOG = LogFactory.getLog(AbstractInitDomainDataService.class);
    //初始化数据完成
    private static final String COMPLETED = "2";
    //初始化数据校验完成
    private static final String VERIFIED = "1";
    //初始化数据处理中
    private static final String PROCESSING = "0";
    //初始化数据来源
    @SdkInternal
    protected static final String INIT_DATASOURCE = "initdatasource";
    //初始化批次号
    @SdkInternal
    protected static final String INIT_BATCH = "initbatch";
    //初始化状态
    @SdkInternal
    protected static final String INIT_STATUS = "initstatus";
    private static final String SOURCE_STATUS = "sourceStatus";
    private static final String TARGET_STATUS = "targetStatus";

    /**
     * Set together by the change methods just before changeStatus runs; the filter matches
     * sourceStatus and setStatus writes targetStatus.
     */
    private String sourceStatus;
    private String targetStatus;

    //20万
    private static final int PAGE_SIZE = 200000;
    /**
     * Filled by initPage: the number of matching rows and ceil(count / PAGE_SIZE) pages; for
     * example, 450000 rows give 2.25, rounded up to 3.
     */
    private int pageCount;
    private int count;
    private HRBaseServiceHelper hrBaseServiceHelper;
    //业务主键ID与导入的ID列表Map
    private Map<String, List<Long>> bizIdMap;
    /**
     * 中间表执行任务数据集
     */
    private List<DynamicObject> execTaskDyList;

    /**
     * Maps each execution-task row id to its mid-table row ids; filled together with
     * execTaskDyList by getInfoWithDynamicObject.
     */
    private Map<Long, Set<Long>> idMapping;

    /**
     * 校验步骤 子类按需重写
     */
    @Override
    public void validate() {
        // A null result means no check applied, either because the scene is not a timeline one or
        // because there is no data.
        Tuple<Boolean, String> checkResult = checkHisValidate();
        if (checkResult != null && !checkResult.item1) {
            Map<Long, InitOutMessage> failResult = new HashMap<>();
            // On failure, every mid-table row behind every task row gets the same error text, and
            // this map becomes the output data.
            execTaskDyList.stream().forEach(dy -> {
                Set<Long> midTblDataIdSet = this.idMapping.get(dy.getLong("id"));
                for (Long midDataId : midTblDataIdSet) {
                    InitOutMessage initOutMessage = new InitOutMessage();
                    initOutMessage.setSuccess(false);
                    initOutMessage.setMessage(checkResult.item2);
                    failResult.put(midDataId, initOutMessage);
                }
            });
            getInitOutParam().setData(failResult);
        }
    }

    @Override
    public void changeStatus() {
        // pageCount is fixed from the count taken here, and the loop runs exactly that many
        // passes.
        initPage(getChangeStatusQFilters());
        if (count == 0) {
            LOG.warn("total count is zero");
            return;
        }
        String entityCode = this.getInitInParam().getEntityNumber();
        hrBaseServiceHelper = new HRBaseServiceHelper(entityCode);
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            //因为每次切换都是修改了状态， 这里分页永远都是从第一页开始， 所以起始位 0固定
            DynamicObject[] dynamicObjectList = queryPageCollection(entityCode, INIT_STATUS, getChangeStatusQFilters(), 0, PAGE_SIZE);
            LOG.info("pageIndex={}, length={}", pageIndex + 1, dynamicObjectList.length);
            setStatus(dynamicObjectList);
            // Saving moves the rows out of sourceStatus, so the next load starting at 0 returns
            // fresh rows; without the save, each pass would reload the same rows.
            hrBaseServiceHelper.save(dynamicObjectList);
        }
    }

    private DynamicObject[] queryPageCollection(String entityCode, String selectProperties,
                                                QFilter[] qFilters, int pageIndex, int pageSize){
        // Orders by id and selects only the status field, which is all setStatus changes.
        return BusinessDataServiceHelper.load(entityCode, selectProperties, qFilters,"id", pageIndex, pageSize);
    }

    private void setStatus(DynamicObject[] dynamicObjects){
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set(INIT_STATUS, this.targetStatus);
        }
    }

    private void initPage(QFilter[] qFilters){
        String entityCode = this.getInitInParam().getEntityNumber();
        hrBaseServiceHelper = new HRBaseServiceHelper(entityCode);
        count = hrBaseServiceHelper.count(entityCode, qFilters);
        // Multiplying by 1.0 forces floating division so a partial last page is counted; zero rows
        // give zero pages.
        pageCount = (int) Math.ceil(count / (PAGE_SIZE * 1.0));
    }

    private QFilter[] getChangeStatusQFilters(){
        // Uses the current sourceStatus; if no change method has set it, the filter compares the
        // status with null.
        return new QFilter[]{new QFilter(INIT_BATCH,"=", getInitInParam().getBatchNumber()),
                new QFilter(INIT_STATUS, "=", this.sourceStatus)};
    }

    @SdkInternal
    protected void setInitDefalutValue(List<DynamicObject> entityDycList) {
        entityDycList.forEach(dy -> {
            // New rows start as processing "0" under the current batch, which
            // changeValidatedStatus later moves to verified.
            dy.set(INIT_DATASOURCE, "1");
            dy.set(INIT_BATCH, this.getInitInParam().getBatchNumber());
            dy.set(INIT_STATUS, PROCESSING);
        });

    }

    @Override
    public void changeSuccessStatus() {
        // Completed rows fall outside every rollback filter, so after this step the batch can no
        // longer be rolled back.
        this.sourceStatus = VERIFIED;
        this.targetStatus = COMPLETED;
        changeStatus();
    }

    @Override
    public void changeProcessingStatus() {
        // Moves verified rows of the batch back to processing.
        this.sourceStatus = VERIFIED;
        this.targetStatus = PROCESSING;
        changeStatus();
    }

    @Override
    public void changeValidatedStatus() {
        // Moves processing rows of the batch to verified.
        this.sourceStatus = PROCESSING;
        this.targetStatus = VERIFIED;
        changeStatus();
    }

    @Override
    public void rollback() {
        // Created here because rollback can run without changeStatus having set the helper.
        this.hrBaseServiceHelper = new HRBaseServiceHelper(getInitInParam().getEntityNumber());
        if(isRollbackSelected()){
            rollbackSelectedData();
            return;
        }
        rollbackAll();
    }

    /**
     * 回滚
     * 回滚：已验证、数据处理中 -->把业务数据删除
     */
    @SdkInternal
    protected void rollbackAll() {
        // Deletes every processing or verified row of the batch; completed rows are kept.
        hrBaseServiceHelper.deleteByFilter(getRollbackQFilterArr());
    }

    /**
     * 是否回滚选中的数据
     * @return 是否回滚选中的数据
     */
    @SdkInternal
    protected boolean isRollbackSelected(){
        // A missing other map or a missing key gives false; a present value must be a Boolean, or
        // the cast fails.
        return (boolean) Optional.ofNullable(getInitInParam().getOther())
                .map(other -> other.get("isSelected"))
                .orElse(false);
    }

    /**
     * 获取基本的回滚过滤条件
     * @return 获取
     */
    @SdkInternal
    protected List<QFilter> getRollbackQFilters(){
        // Builds a new mutable list on each call, so getRollbackSelectedQFilters can append to it.
        return Lists.newArrayList(new QFilter(INIT_BATCH, "=", getInitInParam().getBatchNumber()),
                new QFilter(INIT_STATUS, "in", Sets.newHashSet(PROCESSING, VERIFIED)));
    }

    /**
     * 获取基本回滚过滤条件数组
     * @return 链表转数组
     */
    private QFilter[] getRollbackQFilterArr(){
        return getRollbackQFilters().toArray(new QFilter[0]);
    }

    /**
     * 回滚选择的数据
     */
    @SdkInternal
    protected void rollbackSelectedData(){
        // A row must match both the base filter and the selected keys, so a selected row already
        // completed is neither deleted nor reported.
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.queryOriginalArray("id", getRollbackSelectedQFilters());
        List<Object> idList = Stream.of(dynamicObjects)
                .map(it -> it.get("id"))
                .collect(Collectors.toList());
        hrBaseServiceHelper.delete(idList.toArray());
        // Must follow getRollbackSelectFilter, which fills the bizIdMap this step reads.
        rollbackSelecthandle(idList);
    }

    @SdkInternal
    protected void rollbackSelecthandle(List<Object> idList){
        for (Object id : idList) {
            String idStr = String.valueOf(id);
            // The id is looked up as a string because bizIdMap keys are strings; for example, 1001
            // becomes "1001".
            List<Long> midIdList = getBizIdMap().get(idStr);
            if (!CollectionUtils.isEmpty(midIdList)) {
                midIdList.stream().forEach(midId ->
                        getInitOutParam().addSuccessMsg(midId, idStr, ""));
            }
        }
    }

    /**
     * 获取回滚选定数据的过滤条件
     * @return QFilter最终链表数据
     */
    @SdkInternal
    protected QFilter[] getRollbackSelectedQFilters(){
        List<QFilter> qFilterList = getRollbackQFilters();
        qFilterList.add(getRollbackSelectFilter());
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * 获取已选择数据回滚的查询过滤条件
     * 主键类型为Long是需要特殊处理
     * @return 主键类型为Long是需要特殊处理
     */
    @SdkInternal
    protected QFilter getRollbackSelectFilter(){
        // Side effect: the map is stored in bizIdMap for rollbackSelecthandle.
        bizIdMap = getBizIdMapByExecTaskId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getInitInParam().getEntityNumber());
        String pkCode = entityType.getPrimaryKey().getName();
        // For a LongProp key, the string keys are parsed, for example "1001" to 1001L, so the
        // filter compares values of the key's own type; a non-numeric key throws
        // NumberFormatException.
        if(entityType.getProperty(pkCode) instanceof LongProp){
            return new QFilter(pkCode, "in", bizIdMap.keySet().stream().map(Long::parseLong).collect(Collectors.toSet()));
        }
        return new QFilter(pkCode, "in", bizIdMap.keySet());
    }

    /**
     * 获取组合业务数据
     * @return
     */
    @SdkInternal
    protected Map<String, Object> getInfoWithDynamicObject() {
        // The first call fetches from the mid-table service and caches both parts; a null result
        // caches nothing, so the next call asks again. Later calls wrap the cached fields in a new
        // map.
        if (execTaskDyList == null) {
            Map<String, Object> serviceResult = getMidTableInfo("getInfoWithDynamicObject");
            if(serviceResult != null) {
                execTaskDyList = (List<DynamicObject>) serviceResult.get("data");
                idMapping = (Map<Long, Set<Long>>) serviceResult.get("idmapping");
            }
            return serviceResult;
        } else {
            HashMap<String, Object> cacheMap = new HashMap<>();
            cacheMap.put("data", this.execTaskDyList);
            cacheMap.put("idmapping", this.idMapping);
            return cacheMap;
        }
    }


    @SdkInternal
    protected <T> T getBizParam(String bizKey){
        // The remote result must carry success, errorMsg and data; a false success is logged and
        // thrown as KDBizException with errorMsg.
        Map<String, Object> bizParamMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hric",
                "IInitBizParamsService", "getBizParamByNumber", new Object[]{bizKey});
        if (!(Boolean) bizParamMap.get("success")) {
            LOG.error("get param error : {}", bizParamMap);
            throw new KDBizException((String)bizParamMap.get("errorMsg"));
        }
        // The cast to T is unchecked, so a wrong type parameter fails only where the caller uses
        // the value.
        return (T)bizParamMap.get("data");
    }

    /**
     *  获取组合业务数据
     * @return
     */
    @SdkInternal
    protected Map<String, Object> getInfoWithMap() {
        // Not cached, unlike getInfoWithDynamicObject; each call reaches the service.
        return getMidTableInfo("getInfoWithMap");
    }

    /**
     * 获取每个组装id对应的中间表id列表
     * @return
     */
    @SdkInternal
    protected Map<String, List<Long>> getBizIdMapByExecTaskId() {
        // Passes the task id directly, while getMidTableInfo wraps it in a map under execTaskId.
        return (Map<String, List<Long>>) DispatchServiceHelper.invokeBizService("hrmp", "hric",
                "IInitMidTableService", "getBizIdMapByExecTaskId", new Object[]{this.getInitInParam().getExecTaskId()});
    }

    private Map<String, Object> getMidTableInfo(String method) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("execTaskId", this.getInitInParam().getExecTaskId());
        // The method argument names the remote service method, so both info getters share this
        // call.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hric",
                "IInitMidTableService", method, new Object[]{paramMap});
    }

    @SdkInternal
    public String getSourceStatus() {
        return sourceStatus;
    }

    @SdkInternal
    public String getTargetStatus() {
        return targetStatus;
    }

    /**
     * Both getters reflect the last initPage call and are zero before any.
     */
    public int getPageCount() {
        return pageCount;
    }

    public int getCount() {
        return count;
    }

    @SdkInternal
    protected Map<String, List<Long>> getBizIdMap() {
        return bizIdMap;
    }

    private Tuple<Boolean, String> checkHisValidate() {
        InitSceneEnum scene = this.getInitInParam().getScene();
        // Only the two timeline scenes are checked; any other scene returns null, and validate
        // leaves the output untouched.
        if (InitSceneEnum.LINETIEMSEQ != scene && InitSceneEnum.LINETIMESEQ_VERSION != scene)
            return null;
        // 加载导入数据
        getInfoWithDynamicObject();
        // The version scene uses version validation; the other timeline scene uses bo validation.
        if (InitSceneEnum.LINETIMESEQ_VERSION == scene)
            return versionValidate();
        else
            return boValidate();
    }

    private Tuple<Boolean, String> boValidate() {
        // With no imported rows there is nothing to check, and validate treats null as passing.
        if (HRCollUtil.isEmpty(execTaskDyList))
            return null;
        HisInitBoApiParam hisInitBoApiParam = new HisInitBoApiParam();
        hisInitBoApiParam.setDynamicObjects(execTaskDyList.toArray(new DynamicObject[0]));
        // The LinkedHashSet drops duplicate group fields while keeping their order.
        hisInitBoApiParam.setBoGroupFields(new LinkedHashSet<>(getGroupFields()));
        HrApiResponse<HisInitValidateDataAndError> initBoValidateResponse = HisModelInitController.getInstance().initBoValidate(hisInitBoApiParam);
        return new Tuple<Boolean, String>(initBoValidateResponse.isSuccess(), initBoValidateResponse.getErrorMessage());
    }

    private Tuple<Boolean, String> versionValidate() {
        if (HRCollUtil.isEmpty(execTaskDyList))
            return null;
        HisInitVersionApiParam param = new HisInitVersionApiParam();
        param.setDynamicObjects(execTaskDyList.toArray(new DynamicObject[0]));
        param.setBoGroupFields(new LinkedHashSet<>(getGroupFields()));
        HrApiResponse<HisInitVersionValidateDataAndError> initVersionValidateResponse = HisModelInitController.getInstance().initVersionValidate(param);
        return new Tuple<Boolean, String>(initVersionValidateResponse.isSuccess(), initVersionValidateResponse.getErrorMessage());
    }

    private List<String> getGroupFields() {
        // A missing other map, a missing key or a non-list value gives an empty list; a list is
        // copied rather than returned as is.
        Object groupFieldObj = getInitInParam().getOther() == null ? null
                : getInitInParam().getOther().get("InitTemp$groupFields");
        if (groupFieldObj instanceof List) {
            return new ArrayList<>((List<String>) groupFieldObj);
        }
        return new ArrayList<>();
    }
}
