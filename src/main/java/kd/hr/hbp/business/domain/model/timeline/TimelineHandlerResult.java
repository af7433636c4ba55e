/*
 * What a timeline handler did in one call: the rows it saves (new or changed) and the ids it removes,
 * the date changes it made on neighbouring rows (covered, split, start moved, end moved), the rows it
 * refused with one message each (paired by index), and the attachments copied onto split-off rows.
 * Every list is created here and filled in place by the handlers and the validator.
 */
package kd.hr.hbp.business.domain.model.timeline;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

public class TimelineHandlerResult {

    private final List<DataChangeInfo> covers = new ArrayList<>();

    private final List<Long> removeIds = new ArrayList<>();

    private final List<DynamicObject> newOrModifyDataList = new ArrayList<>();

    private final List<DataChangeInfo> partitionChanges = new ArrayList<>();

    private final List<DataChangeInfo> startDateChanges = new ArrayList<>();

    private final List<DataChangeInfo> endDateChanges = new ArrayList<>();

    private final List<DynamicObject> failDataList = new ArrayList<>();

    private final List<String> errorMsgList = new ArrayList<>();

    private final List<HisAttachmentBo> attachmentBos = new ArrayList<>();

    public List<DataChangeInfo> getCovers() {
        return covers;
    }

    public List<Long> getRemoveIds() {
        return removeIds;
    }

    public List<DynamicObject> getNewOrModifyDataList() {
        return newOrModifyDataList;
    }

    public List<DataChangeInfo> getPartitionChanges() {
        return partitionChanges;
    }

    public List<DataChangeInfo> getStartDateChanges() {
        return startDateChanges;
    }

    public List<DataChangeInfo> getEndDateChanges() {
        return endDateChanges;
    }

    public List<DynamicObject> getFailDataList() {
        return failDataList;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public List<HisAttachmentBo> getAttachmentBos() {
        return attachmentBos;
    }

    /** A refused row always comes with its message, so any message means an error. */
    public boolean hasError() {
        return !errorMsgList.isEmpty();
    }

    /**
     * One row's date change: its span before and after, or, for a covered (removed) row, the span it
     * had and the cover flag.
     */
    public static class DataChangeInfo {

        private final long id;

        private final Date beforeStartDate;

        private final Date afterStartDate;

        private final Date beforeEndDate;

        private final Date afterEndDate;

        private final boolean cover;

        public DataChangeInfo(long id, Date beforeStartDate, Date afterStartDate, Date beforeEndDate, Date afterEndDate) {
            this.id = id;
            this.beforeStartDate = beforeStartDate;
            this.afterStartDate = afterStartDate;
            this.beforeEndDate = beforeEndDate;
            this.afterEndDate = afterEndDate;
            this.cover = false;
        }

        public DataChangeInfo(long id, Date startDate, Date endDate, boolean cover) {
            this.id = id;
            this.beforeStartDate = startDate;
            this.afterStartDate = startDate;
            this.beforeEndDate = endDate;
            this.afterEndDate = endDate;
            this.cover = cover;
        }

        public long getId() {
            return id;
        }

        public Date getBeforeStartDate() {
            return beforeStartDate;
        }

        public Date getAfterStartDate() {
            return afterStartDate;
        }

        public Date getBeforeEndDate() {
            return beforeEndDate;
        }

        public Date getAfterEndDate() {
            return afterEndDate;
        }

        public boolean isCover() {
            return cover;
        }
    }
}
