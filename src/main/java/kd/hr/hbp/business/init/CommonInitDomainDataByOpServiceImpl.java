/*
 * Writes one batch of initialization data for the target entity through the platform save
 * operation and reports the outcome of each record. save turns off transaction messages and loads
 * the records plus a map from business id to mid-table ids. It then fills defaults and runs the
 * save operation. The operation result is split into saved ids, per-record validation errors or a
 * whole-batch failure. Each outcome is written into the shared InitOutParam against the mid-table
 * ids its record came from.
 */
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用数据初始化通过OP服务进行数据同步
 */
public class CommonInitDomainDataByOpServiceImpl extends AbstractInitDomainDataService {

    private static Log LOG = LogFactory.getLog(CommonInitDomainDataByOpServiceImpl.class);

    /**
     * Raw map from getInfoWithDynamicObject; its data entry feeds entityDycList and its idmapping
     * entry feeds idMapping.
     */
    private Map<String, Object> result;

    /**
     * Business record id to the set of mid-table row ids it was built from, used to translate
     * operation results back to mid-table rows.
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

        //填充默认值
        this.setInitDefalutValue(entityDycList);

        this.callOp();

    }

    private void callOp() {
        OperateOption operateOption = OperateOption.create();

        // This local result hides the field of the same name for the rest of the method.
        OperationResult result = OperationServiceHelper.executeOperate("save", getInitInParam().getEntityNumber(), entityDycList.toArray(new DynamicObject[0]), operateOption);

        boolean success = result.isSuccess();

        ValidateResultCollection validateResult = result.getValidateResult();
        boolean isBatchFail = false;

        //单据失败信息
        HashMap<Long, Set<String>> errMap = new HashMap<>();

        //成功单据id列表
        List<Long> successPkIdList = new ArrayList<>();

        // Three outcomes: full success reads the saved ids; a failure carrying validation errors
        // collects messages per record and still keeps the ids that did save; any other failure
        // marks the whole batch failed with the operation's message.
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
                // Messages are grouped per primary key in a set, so repeats collapse; e.g. errors
                // "A", "B", "A" on id 5 give {A, B}.
                if(errMap.containsKey(pkValue)){
                    errMap.get(pkValue).add(message);
                }else{
                    errMap.put(pkValue,new HashSet<String>(){
                        private static final long serialVersionUID = -4212643958037500515L;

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

        this.buildInitOutParam(errMap, successPkIdList, isBatchFail);

    }

    /**
     * Example: idMapping {101: {7, 8}} with saved id 101 adds success rows for mid-table ids 7 and
     * 8, each carrying business id "101". Errors on 101 would instead add one error row per
     * mid-table id, with the messages joined by ";".
     */
    private void buildInitOutParam(Map<Long, Set<String>> errMap, List<Long> successPkIdList, boolean isBatchFail) {

        //处理成功数据
        successPkIdList.stream().forEach(bizId -> {
            Set<Long> midIdSet = idMapping.get(bizId);
            // A saved id with no mid-table mapping adds nothing.
            if (midIdSet == null) {
                return;
            }
            midIdSet.forEach(midId -> {
                getInitOutParam().addSuccessMsg(midId, String.valueOf(bizId), "");
            });
        });

        //处理失败数据
        errMap.entrySet().forEach(entry -> {
            Set<Long> midIdSet = idMapping.get(entry.getKey());
            midIdSet.forEach(midId -> {
                getInitOutParam().addErrorMsg(midId, StringUtils.join(entry.getValue(), ";"));
            });
        });

        // Partial failures leave the batch marked successful; only the path without validation
        // errors sets it to false.
        getInitOutParam().setSuccess(!isBatchFail);
    }
}
