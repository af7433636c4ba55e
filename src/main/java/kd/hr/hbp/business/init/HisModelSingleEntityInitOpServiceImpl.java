/*
 * Initializes data for a history-model entity through the save operation and rolls batches back
 * through the history model controller. save loads the records and the business-id to mid-table-id
 * map, then fills required fields from metadata defaults and afterwards general defaults. Next, in
 * one transaction, it deletes existing business objects behind those ids and then saves. The
 * result is split into successes, per-record errors or a whole-batch failure and written to
 * InitOutParam against mid-table ids. rollback and the pre-save delete share callDeleteService,
 * which finds records by filter and deletes them through the controller by boid.
 */
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitSceneEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class HisModelSingleEntityInitOpServiceImpl extends AbstractInitDomainDataService{
    private static Log LOG = LogFactory.getLog(HisModelSingleEntityInitOpServiceImpl.class);

    /**
     * Set from HisModelController's singleton in the constructor; being protected, subclasses can
     * read or reassign it.
     */
    protected IHisModelController hisModelController;

    public HisModelSingleEntityInitOpServiceImpl() {
        this.hisModelController = HisModelController.getInstance();
    }

    private Map<String, Object> result;

    /**
     * Business record id to the mid-table row ids it came from; its keys also select the records
     * deleted before the save.
     */
    private Map<Object, Set<Long>> idMapping;

    private List<DynamicObject> entityDycList;

    @Override
    public void validate() {
        super.validate();
        LOG.warn("begin bizValidate after super.validate");
    }

    @Override
    public void save() {
        //关闭事务消息
        this.setUseTranscationMsg(false);
        result = getInfoWithDynamicObject();

        entityDycList = (List<DynamicObject>) result.get("data");
        idMapping = (Map<Object, Set<Long>>) result.get("idmapping");
        LOG.info("idMapping_data(bizId-[midtableid]): " + idMapping);
        // Metadata defaults for required fields are applied before setInitDefalutValue, so that
        // step sees those fields already filled.
        this.dealDynData(entityDycList);

        //填充默认值
        this.setInitDefalutValue(entityDycList);

        this.callOp();

    }

    private void callOp(){

        // The delete and the save share the step's transaction, so a save that throws or saves
        // nothing undoes the delete as well.
        OperationResult result;
        try (TXHandle tx = TX.required()) {
            //先删除已有单据所属BO下的数据
            this.callDeleteService(new QFilter("id", "in", idMapping.keySet()));

            //成功后再保存
            OperateOption operateOption = OperateOption.create();
            result = OperationServiceHelper.
                    executeOperate("save", getInitInParam().getEntityNumber(), entityDycList.toArray(new DynamicObject[0]), operateOption);
            if (!result.isSuccess() && result.getSuccessPkIds().isEmpty()) {
                tx.markRollback();
            }
        }
        buildInitOutParam(result);
    }

    private void buildInitOutParam(OperationResult result){

        boolean success = result.isSuccess();
        //单据失败信息
        HashMap<Long, Set<String>> errMap = new HashMap<>();

        boolean isBatchFail = false;
        ValidateResultCollection validateResult = result.getValidateResult();

        //成功单据id列表
        List<Long> successPkIdList = new ArrayList<>();

        if (success) {
            //单据全部成功
            successPkIdList = result.getSuccessPkIds().stream().map(id -> (Long) id).collect(Collectors.toList());
        } else if (validateResult != null && !CollectionUtils.isEmpty(validateResult.getValidateErrors())) {
            //单据部分成功部分失败
            List<OperateErrorInfo> allErrorInfo = validateResult.getValidateErrors().stream()
                .flatMap(validateError -> validateError.getAllErrorInfo().stream()).collect(Collectors.toList());
            allErrorInfo.forEach(err -> {
                Long pkValue = (Long) err.getPkValue();
                String message = err.getMessage();
                // Messages are grouped per primary key in a set; e.g. errors "A", "B", "A" on id 5
                // give {A, B}.
                if(errMap.containsKey(pkValue)){
                    errMap.get(pkValue).add(message);
                }else{
                    errMap.put(pkValue,new HashSet<String>(){
                        private static final long serialVersionUID = -4112219459382526700L;

                        {
                            add(message);
                        }
                    });
                }
            });
            successPkIdList = result.getSuccessPkIds().stream().map(id -> (Long) id).collect(Collectors.toList());
        } else {
            //没有校验错误信息，整批失败，记录操作返回的错误信息
            isBatchFail = true;
            getInitOutParam().addExtendInfo("errorMsg", result.getMessage());
        }

        buildInitOutParam(errMap, successPkIdList, isBatchFail);
    }

    /**处理数据*/
    protected void dealDynData(List<DynamicObject> dyns){
        // Subclasses can override this to prepare records before general defaults; here it only
        // applies metadata defaults.
        setDefalutValueFromMeta(dyns);
    }

    /**必录字段为空时，从字段元数据获取默认值，设置到单据中*/
    private void setDefalutValueFromMeta(List<DynamicObject> dyns){
        // A null or empty list does nothing. Properties come from the first record's type, so all
        // records are treated as one entity type.
        if(!ObjectUtils.isEmpty(dyns)){
            DataEntityPropertyCollection properties = dyns.get(0).getDataEntityType().getProperties();
            dyns.stream().forEach(dyn->{
                properties.forEach(property->{
                    if(property instanceof FieldProp){
                        FieldProp fieldProp = (FieldProp)property;
                        // A value is written only when the field is required, its metadata default
                        // is non-empty and the record's value is empty; e.g. a required field with
                        // default 1 and a null value becomes 1, while a filled field stays as it
                        // is.
                        if(fieldProp.isMustInput() && !ObjectUtils.isEmpty(fieldProp.getDefValue()) && ObjectUtils.isEmpty(dyn.get(property.getName()))) {
                            dyn.set(property.getName(),fieldProp.getDefValue());
                        }
                    }
                });
            });
        }
    }

    /**
     * Example: idMapping {101: {7, 8}} with saved id 101 adds success rows for mid-table ids 7 and
     * 8 carrying "101"; errors on 101 add an error row for each of 7 and 8 with messages joined by
     * ";".
     */
    private void buildInitOutParam(HashMap<Long, Set<String>> errMap, List<Long> successPkIdList, boolean isBatchFail){
        //处理成功数据
        successPkIdList.stream().forEach(bizId -> {
            Set<Long> midIdSet = idMapping.get(bizId);
            // A saved id without a mid-table mapping adds nothing.
            if (midIdSet == null) {
                return;
            }
            midIdSet.forEach(midId -> getInitOutParam().addSuccessMsg(midId, String.valueOf(bizId), ""));

        });

        //处理失败数据
        errMap.entrySet().forEach(entry -> {
            Set<Long> midIdSet = idMapping.get(entry.getKey());
            midIdSet.forEach(midId ->  getInitOutParam().addErrorMsg(midId, StringUtils.join(entry.getValue(), ";")));
        });

        // Neither successes nor errors means the operation returned no primary keys; this is only
        // logged and does not change the success flag.
        if(HRMapUtils.isEmpty(errMap) && HRCollUtil.isEmpty(successPkIdList)){
            LOG.warn("sync history data not return pk!");
        }

        // Partial failures keep success true; only the whole-batch failure path sets it to false.
        getInitOutParam().setSuccess(!isBatchFail);
    }

    @Override
    public void rollback() {
        InitSceneEnum scene = getInitInParam().getScene();
        // In the line-time-sequence version scene, both kinds of rollback throw a KDBizException
        // before anything is deleted.
        boolean lineTimeSeqVersion = InitSceneEnum.LINETIMESEQ_VERSION == scene;

        if(this.isRollbackSelected()){
            // 勾选回滚
            if(lineTimeSeqVersion){
                // 不支持时序历史模型的部分回滚
                throw new KDBizException(ResManager.loadKDString("不支持时序历史模型的部分回滚", "HisModelSingleEntityInitOpServiceImpl_0", "hrmp-hbp-business"));
            }
            // A selected rollback deletes only records matching the selection filter together with
            // the common rollback filters.
            this.callDeleteService(this.getRollbackSelectFilter());
        } else{
            // 回滚整个批次数据
            if(lineTimeSeqVersion){
                // 暂不支持时序历史模型
                throw new KDBizException(ResManager.loadKDString("暂不支持此场景", "HisModelSingleEntityInitOpServiceImpl_1", "hrmp-hbp-business"));
            }
            // A full rollback targets every record whose initbatch equals this batch number.
            this.callDeleteService(this.getBatchNumberFilter());
        }
    }

    private QFilter getBatchNumberFilter() {
        return new QFilter(INIT_BATCH, "=", this.getInitInParam().getBatchNumber());
    }

    private void callDeleteService(QFilter qFilter) {
        // The given filter is always combined with the common rollback filters.
        QFilter[] qFilters = this.buildRollbackQFilter(qFilter);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(this.getInitInParam().getEntityNumber());
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query("id, boid", qFilters);
        // No matching records means nothing is deleted and no selection handling runs.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }

        // Deletion goes through the history model controller by boid, not by row id.
        this.hisModelController.deleteBo(this.buildHisBaseBo(dynamicObjects));
        // Only when rollback is selected are the matched record ids passed on to
        // rollbackSelecthandle.
        if (this.isRollbackSelected()) {
            this.rollbackSelecthandle(
                    Arrays.stream(dynamicObjects)
                            .map(dyn -> dyn.get("id"))
                            .collect(Collectors.toList())
            );
        }
    }

    private HisBaseBo buildHisBaseBo(DynamicObject[] dynamicObjects) {
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(this.getInitInParam().getEntityNumber());
        // Rows sharing a boid collapse to one entry; e.g. rows with boids 10, 10 and 11 give [10,
        // 11].
        List<Long> boidList = Stream.of(dynamicObjects)
                .map(it -> it.getLong("boid"))
                .distinct()
                .collect(Collectors.toList());
        hisBaseBo.setBoIdList(boidList);
        return hisBaseBo;
    }

    private QFilter[] buildRollbackQFilter(QFilter qFilter) {
        // The given filter is appended to the list from getRollbackQFilters, so every query here
        // also carries those common filters.
        List<QFilter> qFilterList = this.getRollbackQFilters();
        qFilterList.add(qFilter);
        return qFilterList.toArray( new QFilter[0]);
    }
}
