/*
 * Stores one field's old value, new value and caption for the timeline log, and serialises them
 * under the keys "old", "new" and "title". TimelineEntityModifyInfo.addField sets the owning
 * entity and field name. Both of those links are kept out of JSON, because the entity's map
 * already holds this info.
 */
package kd.hr.hbp.business.service.timeline.dao;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;

public class TimelineFieldModifyInfo implements Serializable, TimelineLogConstants {
    public static final String KEY_OLD_VALUE = "old";
    public static final String KEY_NEW_VALUE = "new";
    public static final String KEY_CAPTION = "title";

    private static final long serialVersionUID = 8116196446625770162L;

    @JsonProperty(KEY_OLD_VALUE)
    private Object oldValue;

    @JsonProperty(KEY_NEW_VALUE)
    private Object newValue;

    @JsonProperty(KEY_CAPTION)
    private String caption;

    @JsonIgnore
    private String fieldName;

    /**
     * The link back to the owning entity is excluded from JSON. Writing it would lead back into
     * the map that contains this object.
     */
    @JsonBackReference("ef")
    @JsonIgnore
    private TimelineEntityModifyInfo entity;

    public TimelineFieldModifyInfo() {
    }

    /**
     * Field name and entity stay null until the info is passed to
     * TimelineEntityModifyInfo.addField.
     */
    public TimelineFieldModifyInfo(Object oldValue, Object newValue, String caption) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.caption = caption;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    @JsonIgnore
    public TimelineEntityModifyInfo getEntity() {
        return entity;
    }

    @JsonIgnore
    public void setEntity(TimelineEntityModifyInfo entity) {
        this.entity = entity;
    }

    @JsonIgnore
    public String getCaption() {
        return caption;
    }

    @JsonIgnore
    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Set by TimelineEntityModifyInfo.addField to the map key the info is stored under.
     */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
