/*
 * Records the changes made to one entity for the timeline log, as an insertion-ordered map. The
 * map holds the pk, title and op entries, one TimelineFieldModifyInfo per changed field, and a
 * LinkedList of child entity infos per entry field. addField and addChild set the back-links on
 * the added objects. Parent, field name and operation key are plain fields instead of map entries,
 * and parent and field name are marked JsonIgnore.
 */
package kd.hr.hbp.business.service.timeline.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;

public class TimelineEntityModifyInfo extends LinkedHashMap<String, Object> implements Serializable, TimelineLogConstants {
    private static final long serialVersionUID = 988951885847693289L;


    /**
     * These keys share the map with field names, so a field added under "pk", "title" or "op"
     * replaces that entry.
     */
    private static final String KEY_KEY_ID = "pk";
    private static final String KEY_CAPTION = "title";
    private static final String KEY_FLAG = "op";

    @JsonIgnore
    private TimelineEntityModifyInfo parent;

    @JsonIgnore
    private String fieldName;

    private String operationKey;

    public TimelineEntityModifyInfo() {
    }

    public TimelineEntityModifyInfo(String keyID, String caption) {
        this.put(KEY_KEY_ID, keyID);
        this.put(KEY_CAPTION, caption);
    }

    public String getKeyID() {
        return (String) this.get(KEY_KEY_ID);
    }

    public void setKeyID(String keyID) {
        this.put(KEY_KEY_ID, keyID);
    }

    public String getCaption() {
        return (String) this.get(KEY_CAPTION);
    }

    public void setCaption(String caption) {
        this.put(KEY_CAPTION, caption);
    }

    public String getFlag() {
        return (String) this.get(KEY_FLAG);
    }

    public void setFlag(String flag) {
        this.put(KEY_FLAG, flag);
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @JsonIgnore
    public List<TimelineFieldModifyInfo> getFields() {
        // Only field-change values are returned; the pk, title and op strings and the child lists
        // are skipped, in insertion order.
        return this.values().stream()
                .filter(o->o instanceof TimelineFieldModifyInfo)
                .map(o->(TimelineFieldModifyInfo)o)
                .collect(Collectors.toList());
    }

    /**
     * Sets the info's entity and field name before storing it. A second add under the same name
     * replaces the earlier info.
     */
    public void addField(String fieldName, TimelineFieldModifyInfo info) {
        info.setEntity(this);
        info.setFieldName(fieldName);
        this.put(fieldName, info);
    }

    public void addChild(String fieldName, TimelineEntityModifyInfo child) {
        // The entry under fieldName must be empty or a LinkedList, because a field info or string
        // stored there makes this cast throw ClassCastException. The first child creates the list,
        // and later children are appended in order.
        LinkedList<TimelineEntityModifyInfo> entityModifyInfos = (LinkedList<TimelineEntityModifyInfo>) this.get(fieldName);
        if (null == entityModifyInfos) {
            entityModifyInfos = new LinkedList<>();
            this.put(fieldName, entityModifyInfos);
        }
        entityModifyInfos.add(child);
        child.setFieldName(fieldName);
        child.setParent(this);
    }

    @JsonIgnore
    public TimelineEntityModifyInfo getParent() {
        return parent;
    }

    @JsonIgnore
    public void setParent(TimelineEntityModifyInfo parent) {
        this.parent = parent;
    }

    @JsonIgnore
    public String getFieldName() {
        return fieldName;
    }

    @JsonIgnore
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Counts as empty when it holds no field change and no child list, whatever pk, title or op
     * say. For example, an info holding only pk and title reports true. A child list makes it
     * non-empty even if every child is itself empty.
     */
    @Override
    public boolean isEmpty() {
        boolean bExistFields = this.entrySet().stream()
                .filter(e->e.getValue() instanceof TimelineFieldModifyInfo)
                .anyMatch(e->true);
        if (bExistFields) {
            return false;
        }
        boolean bExistEntries = this.entrySet().stream()
                .filter(e->e.getValue() instanceof LinkedList)
                .anyMatch(e->true);
        return !bExistEntries;
    }
}
