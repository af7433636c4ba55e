/*
 * Holds optional index settings (field limits, shards, replicas, result window) in nullable
 * Integer fields, set through chained setters or copied from a map of setting keys. toJsonObject
 * turns them into the settings JSON in a layout that depends on the server's major version,
 * emitting only the values that are present.
 */
package kd.hr.hbp.business.service.query.es.request;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 索引设置类
 */
public class Settings {

    /**
     * Every setting is nullable; null means the key is not written by toJsonObject, except the
     * nested limit, which genMapping always writes.
     */
    private Integer nestedFieldsLmt;

    private Integer totalFieldsLimit;

    private Integer numberOfReplicas;

    private Integer numberOfShards;

    private Integer maxResultWindow;

    private Settings(){ }

    public static Settings build() {
        return new Settings();
    }

    /**
     * Each value is cast to Integer, so a missing key leaves the field null, while a value of
     * another type, such as a Long, throws ClassCastException.
     */
    public static Settings buildFromMap(Map<String, Object> settingMap){
        Settings settings = new Settings();
        settings.totalFieldsLimit(((Integer)settingMap.get("index.mapping.total_fields.limit")))
                .nestedFieldsLmt(((Integer)settingMap.get("index.mapping.nested_fields.limit")))
                .numberOfReplicas((Integer) settingMap.get("number_of_replicas"))
                .numberOfShards((Integer) settingMap.get("number_of_shards"))
                .maxResultWindow((Integer) settingMap.get("index.max_result_window"));
        return settings;
    }

    public Settings totalFieldsLimit(Integer limit){
        this.totalFieldsLimit = limit;
        return this;
    }

    public Settings nestedFieldsLmt(Integer nestedFieldsLmt){
        this.nestedFieldsLmt = nestedFieldsLmt;
        return this;
    }

    public Settings numberOfReplicas(Integer numberOfReplicas){
        this.numberOfReplicas = numberOfReplicas;
        return this;
    }

    public Settings numberOfShards(Integer numberOfShards){
        this.numberOfShards = numberOfShards;
        return this;
    }

    public Settings maxResultWindow(Integer maxResultWindow){
        this.maxResultWindow = maxResultWindow;
        return this;
    }

    public Integer getTotalFieldsLimit(){
        return this.totalFieldsLimit;
    }

    public Integer getNumberOfReplicas(){
        return this.numberOfReplicas;
    }

    public Integer getNumberOfShards(){
        return this.numberOfShards;
    }

    public Integer getMaxResultWindow(){
        return this.maxResultWindow;
    }

    public Integer getNestedFieldsLmt() {
        return nestedFieldsLmt;
    }

    public JSONObject toJsonObject(int esVersion) {
        JSONObject index = new JSONObject();
        // For version 6 or lower everything except shards and replicas sits under an "index"
        // object, and that object appears only when the total fields limit is set, so a lone max
        // result window is dropped.
        if(esVersion<= 6) {
            if(this.getTotalFieldsLimit()!=null){
                JSONObject indexSettings = new JSONObject();
                indexSettings.put("mapping", genMapping());
                if(this.getMaxResultWindow() != null) {
                    indexSettings.put("max_result_window", this.getMaxResultWindow());
                }
                index.put("index", indexSettings);
            }
        } else {
            // For newer versions keys go at the top level, e.g. version 7 with limit 2000, window
            // 50000 and one replica gives mapping, max_result_window 50000 and number_of_replicas
            // 1.
            if(this.getTotalFieldsLimit()!=null){
                index.put("mapping", genMapping());
            }
            if(this.getMaxResultWindow() != null){
                index.put("max_result_window", this.getMaxResultWindow());
            }
        }

        // Shard count is written only for version 6 or lower, so for newer versions it never
        // appears in the output even when set.
        if(this.getNumberOfShards()!=null && esVersion <= 6){
            index.put("number_of_shards", this.getNumberOfShards());
        }
        // Replica count is written for every version.
        if(this.getNumberOfReplicas()!=null){
            index.put("number_of_replicas", this.getNumberOfReplicas());
        }
        return index;
    }

    /**
     * Only called when the total fields limit is set; the nested fields limit is put alongside it
     * even when that value is null.
     */
    private JSONObject genMapping(){
        JSONObject mapping = new JSONObject();
        JSONObject totalFields = new JSONObject();
        totalFields.put("limit", this.getTotalFieldsLimit());
        mapping.put("total_fields", totalFields);
        JSONObject nestedFields = new JSONObject();
        nestedFields.put("limit", this.getNestedFieldsLmt());
        mapping.put("nested_fields", nestedFields);
        return mapping;
    }
}
