// Stand-in for the platform's class OperationServiceHelper: runs an entity operation; "save" checks the must-input fields and saves the rows that pass.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.standin.MemoryStore;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /**
     * Only "save" is known. Every row whose must-input fields are filled is saved and its key listed
     * among the success keys; each empty must-input field of the other rows gives an error for the
     * row's key, all in one validate result, and the operation then counts as failed.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new KDBizException(String.format("Operation %s of %s is not known.", operationKey, entityNumber));
        }
        OperationResult result = new OperationResult();
        ValidateResult validateResult = new ValidateResult();
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            boolean passed = true;
            for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
                if (property instanceof FieldProp && ((FieldProp) property).isMustInput()
                        && isEmpty(dataEntity.get(property))) {
                    String label = property.getDisplayName() == null ? property.getName()
                        : property.getDisplayName().toString();
                    validateResult.addErrorInfo(new OperateErrorInfo(String.format("%s is required.", label),
                        dataEntity.getPkValue()));
                    passed = false;
                }
            }
            if (passed) {
                valid.add(dataEntity);
            }
        }
        try (TXHandle tx = TX.required()) {
            for (DynamicObject dataEntity : valid) {
                MemoryStore.save(dataEntity);
                result.getSuccessPkIds().add(dataEntity.getPkValue());
            }
        }
        if (!validateResult.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(validateResult);
            result.setSuccess(false);
            result.setMessage(String.format("%d of %d rows failed validation.", dataEntities.length - valid.size(),
                dataEntities.length));
        }
        return result;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value instanceof CharSequence && value.toString().trim().isEmpty()
            || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
