/*
 * Data access bound to one entity number. query/queryOne/load* give loaded objects whose references are
 * objects and which can be saved back; queryOriginal* give flat rows keyed by the selected names, such as
 * "bizapp.id". Field lists may hold spaces; a null filter array means every row.
 */
package kd.hr.hbp.business.servicehelper;


import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {

    /**
     * Every method except count works on this entity; count uses the name it is given.
     */
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Builds a new, unsaved object of the entity's type from cached metadata; nothing is read from
     * or written to the database.
     */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * Same call as loadDynamicObjectArray(QFilter[]): no field list is passed to load.
     */
    public DynamicObject[] query(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, fields, filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, fields, filters, orderBy);
    }

    /**
     * Returns only the first loaded object, or null when nothing matches; no order is given, so
     * with several matches the one returned depends on load's order.
     */
    public DynamicObject queryOne(String fields, QFilter... filters) {
        DynamicObject[] found = query(fields, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Goes through QueryServiceHelper, so the result is a flat row keyed by the selected names,
     * not a loaded object that can be saved back.
     */
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, fields, filters);
    }

    /**
     * Copies the collection into an array; an empty result gives an empty array.
     */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, fields, filters);
    }

    /**
     * Same as the overload below with a null orderBy, so no sort is asked for.
     */
    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, fields, filters, orderBy);
    }

    /**
     * The parameter shadows the field, so this counts rows of the entity passed in; it loads the
     * id of every matching row and takes the size of that list.
     */
    public int count(String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }

    public boolean isExists(QFilter... filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    /**
     * Wraps the one filter in an array and returns the first loaded object, or null when none
     * matches.
     */
    public DynamicObject loadDynamicObject(QFilter filter) {
        DynamicObject[] found = loadDynamicObjectArray(new QFilter[] {filter});
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    /**
     * Loads by primary keys with the entity's cached type instead of by filter.
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
    }

    public Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    public Object[] save(DynamicObjectCollection dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    /**
     * Saves a one-element array and returns the first element of what save gives back.
     */
    public Object saveOne(DynamicObject dataEntity) {
        return save(new DynamicObject[] {dataEntity})[0];
    }

    /**
     * Deletes the given primary keys, while deleteByFilter below deletes every row its filters
     * match.
     */
    public void delete(Object[] pks) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), pks);
    }

    public void deleteByFilter(QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }
}
