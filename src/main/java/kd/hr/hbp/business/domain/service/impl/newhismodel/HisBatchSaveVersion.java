/*
 * Runs the version changes of several entities under one event. With atomicTrans they share one
 * transaction, so a failing element leaves nothing saved; otherwise each element is saved on its own
 * and the failures are reported together. The event id of the batch (or the first element's new one)
 * is handed on to every element.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

public class HisBatchSaveVersion {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HisBatchSaveVersion hisBatchSaveVersion = null;

    private HisBatchSaveVersion() {
    }

    public static HisBatchSaveVersion getInstance() {
        if (hisBatchSaveVersion == null) {
            synchronized (HisBatchSaveVersion.class) {
                // The second null check inside the lock makes two threads that race past the first
                // check create only one instance.
                if (hisBatchSaveVersion == null) {
                    hisBatchSaveVersion = new HisBatchSaveVersion();
                }
            }
        }
        return hisBatchSaveVersion;
    }

    /**
     * 批量版本变动
     */
    public HisResponse<BatchVersionChangeRespData> batchSaveEffVersion(HisVersionParamListBo hisVersionParamListBo) {
        HisResponse<BatchVersionChangeRespData> response = new HisResponse<>();
        BatchVersionChangeRespData data = new BatchVersionChangeRespData();
        List<VersionChangeRespData> respDataList = new ArrayList<>(8);
        List<String> errors = new ArrayList<>(4);
        // eventId starts as the batch's id and then becomes each element's returned id, so with a
        // null batch id the first element creates the event and every later element joins it.
        Long eventId = hisVersionParamListBo.getEventId();
        if (hisVersionParamListBo.isAtomicTrans()) {
            try (TXHandle txHandle = TX.required()) {
                try {
                    for (HisVersionParamBo hisVersionParamBo : hisVersionParamListBo.getListHisVersionParamBo()) {
                        hisVersionParamBo.setEventId(eventId);
                        // Each element is flagged atomic so its own save runs inside this shared
                        // transaction.
                        hisVersionParamBo.setAtomicTrans(true);
                        VersionChangeRespData respData = HisVersionChangeService.getInstance().changeVersion(hisVersionParamBo, errors);
                        eventId = respData.getEventId();
                        respDataList.add(respData);
                    }
                } catch (KDBizException e) {
                    // A business exception undoes the whole batch: the list is cleared and eventId
                    // nulled so the response reports nothing saved, and the message joins any
                    // errors already collected.
                    txHandle.markRollback();
                    respDataList.clear();
                    eventId = null;
                    errors.add(e.getMessage());
                } catch (RuntimeException e) {
                    // Any other runtime failure also rolls back, but is rethrown to the caller
                    // instead of being returned in the response.
                    txHandle.markRollback();
                    throw e;
                }
            }
        } else {
            for (HisVersionParamBo hisVersionParamBo : hisVersionParamListBo.getListHisVersionParamBo()) {
                hisVersionParamBo.setEventId(eventId);
                // hisVersionChange reports a failure in its response rather than throwing, so a
                // failed element skips to the next one and leaves eventId unchanged.
                HisResponse<VersionChangeRespData> one = HisVersionChangeService.getInstance().hisVersionChange(hisVersionParamBo);
                if (one.isSuccess()) {
                    eventId = one.getData().getEventId();
                    respDataList.add(one.getData());
                } else {
                    errors.add(one.getErrorMessage());
                }
            }
        }
        // Success is cleared only here; with failures "A" and "B" the message is "A", a line
        // separator, then "B", while data still lists the elements that were saved.
        if (!errors.isEmpty()) {
            response.setSuccess(false);
            response.setErrorMessage(String.join(System.lineSeparator(), errors));
        }
        data.setEventId(eventId);
        data.setVersionChangeRespDataList(respDataList);
        response.setData(data);
        return response;
    }
}
