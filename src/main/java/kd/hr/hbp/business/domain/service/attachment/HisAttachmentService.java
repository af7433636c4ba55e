/*
 * Moves attachments of history-versioned HR records between operation option variables, the
 * platform table bos_attachment, and the attachment panels of a bill. Attachment lists travel as
 * JSON in option variables. opHisTempAttachments holds page lists keyed by panel. opHisAttachments
 * holds either panel-keyed lists or id-keyed HisAttachmentBo lists, depending on which method
 * wrote it last. Reading methods query bos_attachment by record id and entity, turn each row into
 * a map of name, size, uid, url and creator fields, and group the maps into Bos keyed by panel and
 * record id. Copy and process methods clone Bo lists onto new ids with fresh uids, and the upload
 * methods first clear panels of remove-flagged Bos, then upload.
 */
package kd.hr.hbp.business.domain.service.attachment;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 历史记录附件单据控制类
 */
@SdkDeprecated
public class HisAttachmentService {

    /**
     * Receives the errors caught while turning JSON maps into HisAttachmentBo objects, so a bad
     * entry is logged instead of failing the operation.
     */
    private static final Log LOGGER = LogFactory.getLog(HisAttachmentService.class);

    /**
     * 保存历史信息操作变更中所有附件并且上传到单据
     */
    public static void saveHisLineAttachmentsForOp(DynamicObject dy, OperateOption option) {
        // The page attachments arrive as JSON keyed by attachment panel, each value a list of
        // attachment maps. When the variable is empty, no temp save, upload or refresh happens.
        String attachmentInfoStr = option.getVariableValue("opHisTempAttachments", null);
        if (HRStringUtils.isEmpty(attachmentInfoStr)) {
            return;
        }
        // 传过来的是map，不是明细
        Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(attachmentInfoStr, Map.class);
        // Each attachment map is changed in place, so the temp save and the per-panel upload below
        // both receive the corrected maps.
        attachmentInfo.forEach((attachmentpanel, attachmentInfos) -> {
            List<Map<String, Object>> list = (List<Map<String, Object>>) attachmentInfos;
            for (Map<String, Object> mapData : list) {
                final String relativeUrl = (String) mapData.get("relativeUrl");
                final String url = (String) mapData.get("url");
                // When both addresses are present and differ, url takes the relative address. An
                // empty relativeUrl or an empty url leaves the map untouched.
                if (!StringUtils.isEmpty(relativeUrl) && !StringUtils.isEmpty(url) && !relativeUrl.equals(url)) {
                    // url与相对地址不一致时，改用相对地址
                    mapData.put("url", relativeUrl);
                }
            }
        });
        String formId = dy.getDataEntityType().getName();
        // The app id comes from the metadata of the record's own entity and is passed to the
        // platform temp save. Order matters: temp save, then per-panel upload, then
        // getAttachmentsInfo, which reads the table after the upload and rewrites opHisAttachments
        // from it.
        String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
        // 保存临时附件
        AttachmentServiceHelper.saveTempAttachments(dy.getDataEntityType().getName(), dy.getPkValue(),
                appId, attachmentInfo);
        // 进行业务上传
        attachmentInfo.forEach((attachmentpanel, attachmentInfos) -> HisAttachmentServiceHelper.upload(formId,
                dy.get("id"), attachmentpanel, (List<Map<String, Object>>) attachmentInfos));

        // 附件更新业务值
        getAttachmentsInfo(new DynamicObject[]{dy}, option);

    }

    /**
     * 获取变更后的附件，key:列表标识，value：变更之后的附件列表
     */
    public static void getAttachmentsInfo(DynamicObject[] dataCol, OperateOption option) {
        // 附件侧导入直接返回
        if (option.containsVariable("importtype")) {
            // Only the presence of importtype is tested, so any value, even an empty one, skips
            // the refresh and leaves opHisAttachments unchanged.
            return;
        }

        // Null or empty input also leaves opHisAttachments unchanged. Otherwise the first element
        // fixes the entity used to query and label every Bo.
        if (dataCol == null || dataCol.length == 0) {
            return;
        }

        String entityNumber = dataCol[0].getDataEntityType().getName();

        // 1、根据附件标识Key，对查到的所有附件分组
        List<Map<String, Object>> attachMapList = generateAttachmentMap(dataCol);
        // An empty query result is an empty list, not null, so processing goes on and page
        // attachments alone can still fill the Bo map.
        if (attachMapList == null) {
            return;
        }
        // Keys of hisAttachBoMap have the form panel-pk. For example, a panel named attpanel on
        // record 100 gives the key attpanel-100.
        Map<String, HisAttachmentBo> hisAttachBoMap = transAttachmentsInfo(attachMapList, entityNumber);

        // These are the uids already stored in the table. A page attachment whose uid appears here
        // counts as existing and is not added a second time; every row must carry a uid or
        // toString throws.
        List<String> uids = attachMapList.stream().map(eachMap -> eachMap.get("uid").toString())
                .collect(Collectors.toList());

        // 附件变更在页面展示的临时数据，将其中新的附件补充到变更数据中
        String changePageAttachStr = option.getVariableValue("opHisAttachments", null);
        // The page map is only merged when the variable holds text. Its keys come from the page
        // and are used as Bo keys exactly as given.
        if (HRStringUtils.isNotEmpty(changePageAttachStr)) {
            // Every new page attachment is owned by the first record's id, even when several
            // records were passed.
            long id = dataCol[0].getLong("id");
            // 临时取出的变更附件，整行的附件信息
            Map<String, List<Map<String, Object>>> changePageAttachMap = SerializationUtils.fromJsonString(changePageAttachStr,
                    Map.class);
            // A page key equal to a panel-pk key from the query appends to that Bo's list. Any
            // other key creates a separate Bo owned by id.
            changePageAttachMap.forEach((attachKey, attach) -> {
                List<Map<String, Object>> newAttach = Lists.newArrayListWithCapacity(16);
                attach.forEach(attachMap -> {
                    String uid = attachMap.get("uid").toString();
                    // The comparison uses the uid text only, so a changed name or description on
                    // an existing uid is not picked up here.
                    if (!uids.contains(uid)) {
                        // 新的附件，用于补充到变更数据里
                        newAttach.add(attachMap);
                    }
                });
                // 如果新上传的附件有值，就按行存储
                if (newAttach.size() > 0) {
                    // 生成最新的变更数据中的附件Bo
                    generateAttachmentBo(attachKey, entityNumber, id, newAttach, hisAttachBoMap);
                }
            });
        }

        // 遍历结束后再进行变更数据的刷新
        Map<Long, List<HisAttachmentBo>> boMap = hisAttachBoMap.values().stream().
                collect(Collectors.groupingBy(HisAttachmentBo::getId));
        // 写入变更数据变量中
        if (!hisAttachBoMap.isEmpty()) {
            // The stored shape is id to a list of HisAttachmentBo, the form
            // buildHisAttachmentBoList reads back. When no Bo exists at all, the earlier value of
            // the variable stays.
            option.setVariableValue("opHisAttachments", SerializationUtils.toJsonString(boMap));
        }
    }

    /**
     * Groups rows by panel and owning record and builds one Bo per group. For example, three rows
     * of panel P on record 100 and two on record 200 give keys P-100 and P-200, holding three and
     * two attachments.
     */
    public static Map<String, HisAttachmentBo> transAttachmentsInfo(List<Map<String, Object>> attachMapList,
                                                                             String entityNUmber) {
        // 1、根据fattachmentpanel和pk联合分组
        Map<String, List<Map<String, Object>>> attachMap = attachMapList.stream().
                collect(Collectors.groupingBy(attach -> attach.get("fattachmentpanel") + "-" + attach.get("pk")));

        // 2、生成每个附件分组的Bo，比如附件标识为：ITEMID=1对应3个附件；附件标识为：ITEMID=2对应2个附件等等，分别生成各自的Bo
        Map<String, HisAttachmentBo> hisAttachBoMap = Maps.newHashMapWithExpectedSize(16);
        // The owner id is parsed from the first row's pk, which must be text. All rows in a group
        // share that pk because it is part of the grouping key.
        attachMap.forEach((attachKey, attach) -> generateAttachmentBo(attachKey, entityNUmber,
                Long.parseLong((String) attach.get(0).get("pk")), attach, hisAttachBoMap));
        return hisAttachBoMap;
    }

    /**
     * Builds a response that holds, for every requested id, the Bos of that id's attachments. It
     * queries the table once for all ids.
     */
    public static HisResponse<HisAttachmentDataBo> generateAttachmentMap(HisAttachmentParamBo hisAttachmentParamBo) {
        Set<Long> idSet = hisAttachmentParamBo.getIdSet();
        String entityNumber = hisAttachmentParamBo.getEntityNumber();
        // An empty id set or a blank entity returns null rather than an empty response, so callers
        // must test for null.
        if (CollectionUtils.isEmpty(idSet) || StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        // Null and zero ids are dropped before the query.
        List<Map<String, Object>> attachMapList = generateAttachmentMapByIdString(idSet, entityNumber);

        Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = Maps.newHashMapWithExpectedSize(16);
        for (Long id : idSet) {
            // The whole query result is regrouped once per id, and each id keeps only the groups
            // whose key ends with "-" and its text. An id with no attachments gets an empty list, not a
            // missing entry.
            List<HisAttachmentBo> hisAttachmentBoList = transAttachmentsInfoToList(attachMapList, entityNumber, String.valueOf(id));
            mapHisAttachmentBos.put(id, hisAttachmentBoList);
        }

        // 把组装好的Map放到HisAttachmentDataBo里
        HisResponse<HisAttachmentDataBo> hisResponse = new HisResponse<>();
        HisAttachmentDataBo hisAttachmentDataBo = new HisAttachmentDataBo();
        hisAttachmentDataBo.setEntityNumber(entityNumber);
        hisAttachmentDataBo.setMapHisAttachmentBos(mapHisAttachmentBos);
        hisResponse.setData(hisAttachmentDataBo);

        // 返回最终构造出来的HisResponse<HisAttachmentDataBo>对象
        return hisResponse;
    }

    /**
     * Returns the Bos whose panel-pk key ends, ignoring case, with "-" and strSourceId. For
     * example, strSourceId 100 keeps P-100 and Q-100, but not P-1100.
     */
    public static List<HisAttachmentBo> transAttachmentsInfoToList(List<Map<String, Object>> attachMapList,
                                                                            String entityNUmber, String strSourceId) {
        // 1、根据附件标识Key，对查到的所有附件分组
        Map<String, HisAttachmentBo> hisAttachmentBoMap = transAttachmentsInfo(attachMapList, entityNUmber);
        if (MapUtils.isEmpty(hisAttachmentBoMap)) {
            // An empty grouping yields the shared immutable empty list, so callers must not add to
            // the result in that case.
            return Collections.emptyList();
        }

        List<HisAttachmentBo> hisAttachmentBoList = new ArrayList<>(8);
        for (Map.Entry<String, HisAttachmentBo> entry : hisAttachmentBoMap.entrySet()) {
            if (StringUtils.endsWithIgnoreCase(entry.getKey(), "-" + strSourceId)) {
                hisAttachmentBoList.add(entry.getValue());
            }
        }
        return hisAttachmentBoList;
    }

    /**
     * Either creates the Bo stored under attachKey or appends to the one already there. This is
     * how page attachments and table rows end up in one Bo.
     */
    public static void generateAttachmentBo(String attachKey, String formId, Long pkId,
                                                     List<Map<String, Object>> attach, Map<String, HisAttachmentBo> hisAttachBoMap) {
        HisAttachmentBo hisAttachmentBo = hisAttachBoMap.get(attachKey);
        if (hisAttachmentBo == null) {
            // 每个附件Bo会包含以下字段：attachKey附件标识、id定当前是在处理哪个单据下的附件、entityNumber业务模型、attachments当前单据下的具体附件列表
            hisAttachmentBo = new HisAttachmentBo();
            // Only the text before the first hyphen is kept as the panel key, so P-100 becomes P.
            // A key without a hyphen is kept whole.
            hisAttachmentBo.setAttachKey(attachKey.contains("-") ? attachKey.split("-")[0] : attachKey);
            hisAttachmentBo.setId(pkId);
            hisAttachmentBo.setEntityNumber(formId);
            // The passed list itself becomes the Bo's attachment list, so later appends through
            // this method also change the caller's list.
            hisAttachmentBo.setAttachments(attach);
        } else {
            // When the Bo already exists, pkId and formId are ignored; the first call fixed them.
            hisAttachmentBo.getAttachments().addAll(attach);
        }
        // putIfAbsent only stores a newly created Bo. An existing one was already changed in place
        // above.
        hisAttachBoMap.putIfAbsent(attachKey, hisAttachmentBo);
    }

    /**
     * 生成附件MappByPk（根据pk，直接查询附件中间表）
     */
    public static List<Map<String, Object>> generateAttachmentMap(DynamicObject[] dataCol) {
        // Only non-null records that have a primary key contribute. Ids are stored as strings to
        // match the text FInterID column.
        Set<Object> dataIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dynamicObject : dataCol) {
            if (Objects.isNull(dynamicObject) || Objects.isNull(dynamicObject.getPkValue())) {
                continue;
            }
            dataIds.add(dynamicObject.getPkValue().toString());
        }
        // The entity name is read from dataCol[0] even when that element was skipped above, so the
        // array needs a non-null first element; an empty array throws here.
        return generateAttachmentMapById(dataIds, dataCol[0].getDataEntityType().getName());
    }

    /**
     * 生成附件MappByPk（根据pk，直接查询附件中间表）
     */
    public static List<Map<String, Object>> generateAttachmentMapByIdString(Set<Long> dataIds, String entityNumber) {
        Set<Object> setIds = Sets.newHashSetWithExpectedSize(dataIds.size());
        for (Long id : dataIds) {
            // Null and zero ids are skipped, so an unsaved record never matches any stored
            // attachment.
            if (id == null || id == 0L) {
                continue;
            }
            setIds.add(String.valueOf(id));
        }
        return generateAttachmentMapById(setIds, entityNumber);
    }

    // 查询bos_attachment
    private static DynamicObject[] queryAttachmentByIds(Set<Object> dataIds, String entityNumber) {
        // A row must belong to one of the ids and to the given entity. Ordering by FNUMBER, which
        // later becomes uid, keeps every result in uid order.
        QFilter[] filters = {new QFilter("FInterID", "in", dataIds), new QFilter("FBillType", "=", entityNumber)};
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
        // FCREATEMEN is loaded as a base-data object, so the creator's name and id can be read
        // from it below.
        String fieldStr = "id, FNUMBER, FInterID, FFileId, fcreatetime, FCREATEMEN," +
                " fattachmentpanel, FModifyTime, FAttachmentName, FATTACHMENTSIZE, FEXTNAME, fdescription";
        // 查询附件中间表
        return helper.query(fieldStr, filters, "FNUMBER ASC");
    }

    /**
     * 生成附件MappByPk（根据pk，直接查询附件中间表）
     */
    public static List<Map<String, Object>> generateAttachmentMapById(Set<Object> dataIds, String entityNumber) {

        // 查询附件中间表
        DynamicObject[] dynColl = queryAttachmentByIds(dataIds, entityNumber);

        // Each row becomes a map in the shape used by the panel and upload helpers. An empty query
        // result gives an empty list, never null.
        List<Map<String, Object>> data = new ArrayList<>(10);
        for (DynamicObject obj : dynColl) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("name", obj.get("FAttachmentName"));
            // The stored size is text and is parsed to a long. A non-numeric size throws
            // NumberFormatException and aborts the whole list.
            map.put("size", Long.parseLong((String) obj.get("FATTACHMENTSIZE")));
            map.put("uid", obj.get("FNUMBER"));
            map.put("url", obj.get("FFileId"));
            map.put("type", obj.get("FEXTNAME"));
            map.put("description", obj.get("fdescription"));
            // status is always success, because every row here is a stored attachment.
            map.put("status", "success");
            map.put("fattachmentpanel", obj.get("fattachmentpanel"));
            // pk carries FInterID, which transAttachmentsInfo later parses as the owning record
            // id.
            map.put("pk", obj.get("FInterID"));
            Timestamp createdate = (Timestamp) obj.get("fcreatetime");
            if (createdate != null) {
                // createdate holds epoch milliseconds of the creation column, while createtimestr
                // below holds the formatted text of the same column. Each is omitted when the
                // column is null.
                map.put("createdate", createdate.getTime());
            }
            // lastModified is copied raw. copyAttachments removes it again from clones.
            map.put("lastModified", obj.get("FModifyTime"));
            Date createTime = obj.getDate("fcreatetime");
            if (createTime != null) {
                map.put("createtimestr", HRDateTimeUtils.format(createTime));
            }
            DynamicObject creator = (DynamicObject) obj.get("FCREATEMEN");
            if (creator != null) {
                // creator holds the value of the creator entity's name property and createUserId
                // holds its id. Both are absent when no creator is set.
                map.put("creator", creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                map.put("createUserId", creator.getLong("id"));
            }
            data.add(map);
        }
        return data;
    }

    /**
     * 生成附件MappByPk（根据pk，直接查询附件中间表）
     */
    public static Map<String, List<Map<String, Object>>> generateAttachmentListMapById(Set<Object> dataIds, String entityNumber) {
        // 查询附件中间表
        DynamicObject[] dynColl = queryAttachmentByIds(dataIds, entityNumber);
        // Same row mapping as generateAttachmentMapById, but grouped by FInterID text. For
        // example, rows for records 10 and 20 give keys 10 and 20; a record without rows gets no
        // key.
        Map<String, List<Map<String, Object>>> resultMap = new HashMap<>(16);
        for (DynamicObject obj : dynColl) {
            String interId = obj.getString("FInterID");
            List<Map<String, Object>> data = resultMap.get(interId);
            // The first row of an id creates and registers its list, and later rows append to it.
            if (CollectionUtils.isEmpty(data)) {
                data = new ArrayList<>(10);
                resultMap.put(interId, data);
            }
            Map<String, Object> map = new HashMap<>(16);
            map.put("name", obj.get("FAttachmentName"));
            map.put("size", Long.parseLong((String) obj.get("FATTACHMENTSIZE")));
            map.put("uid", obj.get("FNUMBER"));
            map.put("url", obj.get("FFileId"));
            map.put("type", obj.get("FEXTNAME"));
            map.put("description", obj.get("fdescription"));
            map.put("status", "success");
            map.put("fattachmentpanel", obj.get("fattachmentpanel"));
            map.put("pk", obj.get("FInterID"));
            Timestamp createdate = (Timestamp) obj.get("fcreatetime");
            if (createdate != null) {
                map.put("createdate", createdate.getTime());
            }
            map.put("lastModified", obj.get("FModifyTime"));
            Date createTime = obj.getDate("fcreatetime");
            if (createTime != null) {
                map.put("createtimestr", HRDateTimeUtils.format(createTime));
            }
            DynamicObject creator = (DynamicObject) obj.get("FCREATEMEN");
            if (creator != null) {
                map.put("creator", creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                map.put("createUserId", creator.getLong("id"));
            }
            data.add(map);
        }
        return resultMap;
    }

    /**
     * 保存附件信息
     */
    public static void saveTempAttachments(DynamicObject dy, OperateOption option) {
        // Delegates without removal, so attachments already on the panels are kept and the page
        // ones are added.
        saveTempAttachments(dy, option, false);
    }

    /**
     * 保存附件信息
     */
    public static void saveTempAttachments(DynamicObject dy, OperateOption option, boolean remove) {
        // When the page sent no attachments, nothing is saved and opHisAttachments keeps its
        // earlier value.
        String attachmentInfoStr = option.getVariableValue("opHisTempAttachments", null);
        if (HRStringUtils.isEmpty(attachmentInfoStr)) {
            return;
        }
        // 传过来的是map，不是明细
        Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(attachmentInfoStr, Map.class);
        String formId = dy.getDataEntityType().getName();
        String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
        // With remove set, every attachment now on each panel named in the page data is removed
        // before the temp save, so each panel ends up holding only the page's list.
        if (remove) {
            attachmentInfo.forEach((attachmentpanel, attachmentInfos) -> {
                // 先删除该附件面板下已有的附件
                List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments(formId,
                        dy.getPkValue(), attachmentpanel);
                oldAttachments.forEach(attachmentMaps -> {
                    oldAttachments.forEach(oldAttachment -> {
                        AttachmentServiceHelper.remove(formId, dy.getPkValue(), oldAttachment.get("uid"));
                    });
                });
            });
        }
        // 将size转换为数字
        setSize(attachmentInfo);
        // Collects, by panel, the page attachments that already point at stored files. This map
        // replaces any earlier opHisAttachments value after the temp save; setSize runs first, so
        // the same maps carry numeric sizes both to the save and into the variable.
        Map<String, List<Map<String, Object>>> changePageAttachMap = Maps.newHashMapWithExpectedSize(16);

        // 非临时文件地址的附件按附件标识置入临时变量
        attachmentInfo.forEach((attachKey, obj) -> {
            List<Map<String, Object>> attachMapList = (List<Map<String, Object>>) obj;
            attachMapList.forEach(attachMap -> {
                String url = (String) attachMap.get("url");
                // A url containing the temp download path belongs to an upload still in temporary
                // storage and is left out. An attachment with an empty url is left out too.
                if (HRStringUtils.isNotEmpty(url) && !url.contains("tempfile/download.do?configKey")) {
                    // For a new panel, getOrDefault hands back a fresh list and putIfAbsent
                    // registers it. For a known panel, the existing list is extended in place.
                    List<Map<String, Object>> attachList = changePageAttachMap.getOrDefault(attachKey, new ArrayList<>(10));
                    attachList.add(attachMap);
                    changePageAttachMap.putIfAbsent(attachKey, attachList);
                }
            });
        });

        // 保存临时附件
        AttachmentServiceHelper.saveTempAttachments(dy.getDataEntityType().getName(), dy.getPkValue(),
                appId, attachmentInfo);

        // 写入变更附件变量
        option.setVariableValue("opHisAttachments", SerializationUtils.toJsonString(changePageAttachMap));
    }

    /**
     * Page sizes may arrive as text or as any number. Each non-null size is replaced by its long
     * value, so "2048" becomes 2048L; a fractional or non-numeric value throws
     * NumberFormatException.
     */
    private static void setSize(Map<String, Object> attachmentInfo) {
        attachmentInfo.forEach((attachKey, obj) -> {
            List<Map<String, Object>> attachMapList = (List<Map<String, Object>>) obj;
            attachMapList.forEach(attachMap -> {
                if (attachMap.get("size") != null) {
                    Long size = Long.parseLong(attachMap.get("size").toString());
                    // 设置为数字
                    attachMap.put("size", size);
                }
            });
        });
    }

    /**
     * 附件复制（批量处理）
     *
     * @param copyObjId  生成的copy对象id
     * @param entityNum  单据标识
     * @param boList     复制的对象附件图
     * @return 复制完成后的附件图
     */
    public static List<HisAttachmentBo> copyAttachments(Long copyObjId, String entityNum, List<HisAttachmentBo> boList) {
        // Copies without the remove flag, so the later upload adds the clones next to what the
        // target already holds.
        return copyAttachments(copyObjId, entityNum, boList, false);
    }

    /**
     * 附件复制（批量处理）
     *
     * @param copyObjId  生成的copy对象id
     * @param entityNum  单据标识
     * @param boList     复制的对象附件图
     * @param remove     是否删除，一般复制附件，不删除原附件，删除指定附件
     * @return 复制完成后的附件图
     */
    public static List<HisAttachmentBo> copyAttachments(Long copyObjId, String entityNum, List<HisAttachmentBo> boList,
                                                                 boolean remove) {
        Map<String, List<Map<String, Object>>> cloneListMap = Maps.newHashMapWithExpectedSize(16);
        // Null or empty input returns null, not an empty list.
        if (CollectionUtils.isEmpty(boList)) {
            return null;
        }
        boList.forEach(bo -> bo.getAttachments().forEach(attachment -> {
            String cloneMapStr = SerializationUtils.toJsonString(attachment);
            // Each attachment is cloned by a JSON round trip. Renaming the uid then touches only
            // the clone, and the source Bo lists stay as they were.
            Map<String, Object> cloneMap = SerializationUtils.fromJsonString(cloneMapStr, Map.class);
            modifyAttachmentUid(cloneMap);
            // Clones are grouped by their own fattachmentpanel entry, not by the Bo's attachKey,
            // so one panel's attachments from several Bos land in one target Bo. A clone without
            // that entry is grouped under a null key.
            String attachKey = (String) cloneMap.get("fattachmentpanel");
            List<Map<String, Object>> cloneList = cloneListMap.getOrDefault(attachKey, new ArrayList<>(10));
            cloneList.add(cloneMap);
            cloneListMap.putIfAbsent(attachKey, cloneList);
        }));

        // 生成Bo
        List<HisAttachmentBo> copyAttachBos = Lists.newArrayListWithCapacity(cloneListMap.size());
        // One Bo is built per panel, all owned by copyObjId. The remove flag tells the upload
        // methods to clear that panel on the target before adding.
        cloneListMap.forEach((attachKey, cloneList) -> {
            HisAttachmentBo cloneBo = new HisAttachmentBo();
            cloneBo.setId(copyObjId);
            cloneBo.setEntityNumber(entityNum);
            cloneBo.setAttachKey(attachKey);
            cloneBo.setAttachments(cloneList);
            cloneBo.setRemove(remove);
            copyAttachBos.add(cloneBo);
        });
        return copyAttachBos;
    }

    // 注意需要修改uid
    private static void modifyAttachmentUid(Map<String, Object> attach) {
        // 生成新的uid，并去掉修改时间
        String originUid = (String) attach.get("uid");
        // url is left as it is, so the clone refers to the same stored file under a new uid.
        String uid = buildNewUid(originUid);
        attach.put("uid", uid);
        // lastModified is dropped, so the clone carries no modification time from its source.
        attach.remove("lastModified");
    }

    // 处理临时附件
    public static void handleTempAttachments(DynamicObject[] dataCol, OperateOption operateOption) {
        // Only the exact text true triggers the transfer. The default false leaves temp
        // attachments where they are.
        String fromFormEdit = operateOption.getVariableValue("opFromFormEdit", "false");
        if (HRStringUtils.equals(fromFormEdit, "true")) {
            // 来自FormEdit页面的操作，需要把临时附件转移到正式附件中
            DynamicObject dy = dataCol[0];
            // A record without a key, or with id 0, first gets a freshly generated long id so the
            // attachments are saved against a real key. Only the first record is handled.
            if (dy.getPkValue() == null || dy.getLong("id") == 0) {
                dy.set("id", ORM.create().genLongId(dy.getDataEntityType().getName()));
            }
            HisAttachmentService.saveTempAttachments(dy, operateOption);
        }
    }

    public static String buildNewUid(String originUid) {
        // The result is rc-upload- plus a 32-character UUID with its hyphens removed, followed by
        // a suffix. The source's trailing hyphen part is kept when it has at most two characters
        // after the hyphen; otherwise the suffix is -1. For example, an origin ending -12 keeps
        // -12, one ending -123 gets -1, and a null origin gets -1.
        String lastString = "-1";
        if (HRStringUtils.isNotEmpty(originUid) && originUid.contains("-")) {
            // The substring starts at the last hyphen and includes it, which is why the length
            // limit of under 4 allows at most two characters after it.
            String tempLastString = originUid.substring(originUid.lastIndexOf('-'));
            if (HRStringUtils.isNotEmpty(tempLastString) && tempLastString.length() < 4) {
                lastString = tempLastString;
            }
        }
        return "rc-upload-" + UUID.randomUUID().toString().replace("-", "") + lastString;
    }

    public static List<HisAttachmentBo> getHisAttachmentBoListFromOpParam(OperateOption operateOption) {
        // Expects opHisAttachments as a JSON list of Bo maps. An absent variable returns null
        // rather than an empty list.
        String jsonString = operateOption.getVariableValue("opHisAttachments", null);
        List<Map<String, Object>> hisAttachmentBoList;
        List<HisAttachmentBo> realHisAttachmentBoList = null;
        if (jsonString != null) {
            realHisAttachmentBoList = Lists.newArrayListWithCapacity(10);
            hisAttachmentBoList = SerializationUtils.fromJsonString(jsonString, List.class);
            // A conversion failure stops the loop and is only logged. The result then holds the
            // Bos converted before the failing entry.
            try {
                for (Map<String, Object> map : hisAttachmentBoList) {
                    HisAttachmentBo bo = new HisAttachmentBo();
                    HRObjectUtils.transMapBean(map, bo);
                    realHisAttachmentBoList.add(bo);
                }
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
        return realHisAttachmentBoList;
    }

    public static Map<Long, List<HisAttachmentBo>> buildHisAttachmentBoList(String jsonString) {
        // Reads JSON keyed by record id text into a map of id to Bo list. Blank input returns
        // null.
        if (HRStringUtils.isEmpty(jsonString)) {
            return null;
        }
        Map<String, List<Map<String, Object>>> hisAttachmentBoMap = SerializationUtils
                .fromJsonString(jsonString, Map.class);
        Map<Long, List<HisAttachmentBo>> mapHisAttachment = new HashMap<>(16);
        try {
            for (Map.Entry<String, List<Map<String, Object>>> hisAttachmentBoEntry : hisAttachmentBoMap.entrySet()) {
                // 即使数据中包含id，但是为null，依旧表示不存在或者要将附件信息清空
                if (hisAttachmentBoEntry.getValue() != null) {
                    // Each Bo is filed under its own id field, not under the outer key. An entry
                    // whose Bos carry a different id lands under that id.
                    for (Map<String, Object> map : hisAttachmentBoEntry.getValue()) {
                        HisAttachmentBo hisAttachmentBo = new HisAttachmentBo();
                        HRObjectUtils.transMapBean(map, hisAttachmentBo);
                        List<HisAttachmentBo> realHisAttachmentBoList = mapHisAttachment.get(hisAttachmentBo.getId());

                        // A missing, null or empty list for that id is replaced by a new one. An
                        // id earlier set to null by a null entry therefore gets a list here if Bos
                        // for it appear later.
                        if (CollectionUtils.isEmpty(realHisAttachmentBoList)) {
                            realHisAttachmentBoList = new ArrayList<>(16);
                            mapHisAttachment.put(hisAttachmentBo.getId(), realHisAttachmentBoList);
                        }
                        realHisAttachmentBoList.add(hisAttachmentBo);
                    }

                } else {
                    if (hisAttachmentBoEntry.getKey() != null) {
                        // A null list means the record's attachments are to be cleared, so the id
                        // is kept with a null value. The key must parse as a long.
                        Long key = Long.valueOf(hisAttachmentBoEntry.getKey());
                        mapHisAttachment.put(key, null);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a non-numeric key, is logged, and the ids handled so far are
            // returned.
            LOGGER.error(ex);
        }
        return mapHisAttachment;
    }

    public static void deleteCurDyAttachments(DynamicObject dataEntity) {
        // Null input does nothing. Otherwise the record's stored attachments are queried and each
        // is removed by its uid.
        if (dataEntity == null) {
            return;
        }
        // 删除当前单据已有的附件
        DynamicObject[] curDataCol = {dataEntity};
        // This is the same query used by the refresh, so only rows tagged with this record's
        // entity are affected.
        List<Map<String, Object>> oldAttachments = generateAttachmentMap(curDataCol);
        if (oldAttachments == null) {
            return;
        }

        oldAttachments.forEach(attachmentMaps -> {
            oldAttachments.forEach(oldAttachment -> {
                AttachmentServiceHelper.remove(dataEntity.getDataEntityType().getName(), dataEntity.getPkValue(),
                        oldAttachment.get("uid"));
            });
        });
    }

    public static void addDyAttachments(String jsonString, long existId, long copyId, String formId) {
        // Parses id-keyed Bo JSON, clones the Bos of existId onto copyId with new uids, then
        // uploads the Bos of every id, including the originals.
        Map<Long, List<HisAttachmentBo>> attachmentListMap = buildHisAttachmentBoList(jsonString);
        if (attachmentListMap == null) {
            return;
        }
        List<HisAttachmentBo> hisAttachmentBos = attachmentListMap.get(existId);
        // When existId has no Bos, no copy is made, but the remaining ids are still uploaded.
        if (hisAttachmentBos != null && !hisAttachmentBos.isEmpty()) {
            List<HisAttachmentBo> relHisAttachmentBos = copyAttachments(copyId, formId,
                    hisAttachmentBos);
            if (!CollectionUtils.isEmpty(relHisAttachmentBos)) {
                // The copy is stored under copyId and replaces any Bos that id already had.
                attachmentListMap.put(copyId, relHisAttachmentBos);
            }
        }
        // Ids mapped to null have nothing to upload and are dropped, as in the other upload methods.
        attachmentListMap.entrySet().removeIf(entry -> entry.getValue() == null);
        attachmentListMap.forEach((id, hisAttachmentBoList) ->
                hisAttachmentBoList.forEach(bo -> HisAttachmentServiceHelper.upload(bo.getEntityNumber(),
                        id, bo.getAttachKey(), bo.getAttachments())));

    }

    /**
     * Moves each record's attachments from its source version onto its own id. Bos already in the
     * map are preferred; otherwise the source's stored attachments are read from the table.
     */
    public static Map<Long, List<HisAttachmentBo>> processAttachment(List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList,
                                                                              Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos, String entityNumber) {
        if (hisAttachmentSourceIdBoList == null) {
            // Null input returns null.
            return null;
        }
        if (mapHisAttachmentBos == null) {
            // A passed map is filled and trimmed in place and then returned, so callers see their
            // own map changed.
            mapHisAttachmentBos = new HashMap<>(8);
        }
        Set<Object> needQuerySourceIdSet = Sets.newHashSetWithExpectedSize(hisAttachmentSourceIdBoList.size());
        // The first pass only gathers source ids that have no Bos in memory and are not first
        // versions. The table is then queried once for all of them.
        for (HisAttachmentSourceIdBo hisAttachmentSourceIdBo : hisAttachmentSourceIdBoList) {
            Long sourceId = hisAttachmentSourceIdBo.getSourceId();
            String strSourceId = String.valueOf(sourceId);
            boolean isFirstVersion = hisAttachmentSourceIdBo.isFirstVersion();
            List<HisAttachmentBo> hisAttachmentBoList = mapHisAttachmentBos.get(sourceId);

            if (CollectionUtils.isEmpty(hisAttachmentBoList) && !isFirstVersion) {
                needQuerySourceIdSet.add(strSourceId);
            }
        }

        Map<String, List<Map<String, Object>>> mapAttDataFromDb = Maps.newHashMapWithExpectedSize(16);
        // With nothing to query, the lookups below use the empty map and find no rows.
        if (CollectionUtils.isNotEmpty(needQuerySourceIdSet)) {
            mapAttDataFromDb = generateAttachmentListMapById(needQuerySourceIdSet, entityNumber);
        }


        Set<Long> sourceIdSet = Sets.newHashSetWithExpectedSize(hisAttachmentSourceIdBoList.size());
        for (HisAttachmentSourceIdBo hisAttachmentSourceIdBo : hisAttachmentSourceIdBoList) {
            Long id = hisAttachmentSourceIdBo.getId();
            Long sourceId = hisAttachmentSourceIdBo.getSourceId();
            sourceIdSet.add(sourceId);
            // A first version whose source has no Bos in memory gets no entry, so its attachments
            // are left untouched.
            boolean isFirstVersion = hisAttachmentSourceIdBo.isFirstVersion();
            // 如果sourceId有存在，这里需要从sourceId对应的值先取出来
            List<HisAttachmentBo> hisAttachmentBoList = mapHisAttachmentBos.get(sourceId);

            if (!CollectionUtils.isEmpty(hisAttachmentBoList)) {
                List<HisAttachmentBo> copyAttachBos = copyAttachments(id, entityNumber, hisAttachmentBoList, true);
                // In-memory Bos of the source are cloned onto id with remove set, so the upload
                // clears the target panel before adding. For example, record 20 with source 10,
                // whose panel P holds two attachments, gets one Bo for P with two clones.
                mapHisAttachmentBos.put(id, copyAttachBos);
                continue;
            }

            // 如果sourceId在前面的集合中没有找到，就要去查询sourceId的附件
            // 但是如果本身就是第一版，那么查询sourceId的附件就是查询不到的，所以要增加此处判断
            if (!isFirstVersion) {
                String strSourceId = String.valueOf(sourceId);
                List<Map<String, Object>> attachMapList = mapAttDataFromDb.get(strSourceId);
                if (CollectionUtils.isEmpty(attachMapList)) {
                    // A later version whose source has no stored attachments is mapped to null,
                    // which the upload methods read as removing all attachments of id.
                    mapHisAttachmentBos.put(id, null);
                    continue;
                }
                hisAttachmentBoList = transAttachmentsInfoToList(attachMapList, entityNumber, strSourceId);
                if (CollectionUtils.isEmpty(hisAttachmentBoList)) {
                    // When no group key ends with "-" and the source id, id gets no entry and its
                    // attachments stay as they are.
                    continue;
                }
                // 复制时修改uid，并标记先删除旧附件
                List<HisAttachmentBo> copyAttachBos = copyAttachments(id, entityNumber, hisAttachmentBoList, true);
                // The clones again carry remove, so the stored attachments of id on that panel are
                // replaced rather than added to.
                mapHisAttachmentBos.put(id, copyAttachBos);
            }
        }

        for (Long sourceId : sourceIdSet) {
            // Source ids are dropped at the end so that only target ids are left for upload.
            mapHisAttachmentBos.remove(sourceId);
        }

        return mapHisAttachmentBos;
    }

    public static Map<Long, List<HisAttachmentBo>> processAttachment(List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList, String entityNumber) {
        // Same processing, starting from a fresh empty map.
        return processAttachment(hisAttachmentSourceIdBoList, null, entityNumber);

    }

    public static void afterOpHandleAttachment(String entityId, OperateOption operateOption) {
        // Applies the id-keyed Bo JSON in opHisAttachments to stored attachments after an
        // operation. A missing value, or one that buildHisAttachmentBoList cannot turn into a map,
        // stops here.
        final String opHisAttachmentStr = operateOption.getVariableValue("opHisAttachments", null);
        if (HRStringUtils.isEmpty(opHisAttachmentStr)) {
            return;
        }
        final Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = buildHisAttachmentBoList(opHisAttachmentStr);
        if (mapHisAttachmentBos == null) {
            return;
        }
        // 附件侧删除附件，根据删除标记处理
        String attachDeleteFlagStr = operateOption.getVariableValue("attachDeleteFlag", null);
        // Only when attachDeleteFlag is set do ids mapped to null lose all their attachments.
        // Without the flag, those ids are just skipped.
        if (HRStringUtils.isNotEmpty(attachDeleteFlagStr)) {
            mapHisAttachmentBos.forEach((id, hisAttachmentBos) -> {
                if (hisAttachmentBos == null) {
                    AttachmentServiceHelper.remove(entityId, id);
                }
            });
        }
        // Null lists are dropped before the upload loop, which calls forEach on every list and
        // would fail on them.
        mapHisAttachmentBos.entrySet().removeIf(entry -> entry.getValue() == null);
        mapHisAttachmentBos.forEach((id, hisAttachmentBos) -> hisAttachmentBos.forEach(bo -> {
            // 先删除
            if (bo.isRemove()) {
                // With remove set, every attachment of that panel on id is removed before the
                // upload, so the Bo's list replaces the panel contents instead of adding to them.
                final List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments(bo.getEntityNumber(),
                        id, bo.getAttachKey());
                oldAttachments.forEach(attachmentMaps -> {
                    oldAttachments.forEach(oldAttachment -> {
                        AttachmentServiceHelper.remove(bo.getEntityNumber(), bo.getId(),
                                oldAttachment.get("uid"));
                    });
                });
            }
            // 再更新
            HisAttachmentServiceHelper.upload(bo.getEntityNumber(), id, bo.getAttachKey(), bo.getAttachments());
        }));
    }

    public static void uploadReviseAttachment(OperateOption operateOption) {
        // entityNumber is read but not used here, since deleteAndUpload takes each Bo's own entity
        // number. revise_attachmentInfo is applied first, then revise_persional_attachmentInfo,
        // both as id-keyed Bo JSON.
        String entityNumber = operateOption.getVariableValue("entityNumber", null);
        String attachmentStr = operateOption.getVariableValue("revise_attachmentInfo", null);
        String persionalAttachmentStr = operateOption.getVariableValue("revise_persional_attachmentInfo", null);
        deleteAndUpload(entityNumber,attachmentStr);
        deleteAndUpload(entityNumber,persionalAttachmentStr);
    }

    private static void deleteAndUpload(String entityNumber,String attachmentStr) {
        // An empty value, or the literal text null, means there is nothing to apply.
        if (HRStringUtils.isEmpty(attachmentStr) || HRStringUtils.equals("null",attachmentStr)) {
            return;
        }
        final Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = buildHisAttachmentBoList(attachmentStr);
        if (mapHisAttachmentBos == null) {
            return;
        }
        // Null lists are dropped without removing anything, unlike uploadAttachmentMap and
        // afterOpHandleAttachment with its flag set.
        mapHisAttachmentBos.entrySet().removeIf(entry -> entry.getValue() == null);
        // After any panel clearing, each Bo is uploaded through the platform
        // AttachmentServiceHelper.upload, not through HisAttachmentServiceHelper as in the other
        // upload methods.
        mapHisAttachmentBos.forEach((id, hisAttachmentBos) -> hisAttachmentBos.forEach(bo -> {
            // 先删除
            if (bo.isRemove()) {
                final List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments(bo.getEntityNumber(),
                        id, bo.getAttachKey());
                oldAttachments.forEach(attachmentMaps -> {
                    oldAttachments.forEach(oldAttachment -> {
                        AttachmentServiceHelper.remove(bo.getEntityNumber(), bo.getId(),
                                oldAttachment.get("uid"));
                    });
                });
            }
            // 再更新
            AttachmentServiceHelper.upload(bo.getEntityNumber(), id, bo.getAttachKey(), bo.getAttachments());
        }));
    }

    public static void uploadAttachmentMap(HisAttachmentDataBo hisAttachmentDataBo) {
        // A null Bo, a null map or a blank entity number makes this do nothing.
        if (hisAttachmentDataBo == null) {
            return;
        }
        Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = hisAttachmentDataBo.getMapHisAttachmentBos();
        if (mapHisAttachmentBos == null) {
            return;
        }
        String entityNumber = hisAttachmentDataBo.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        mapHisAttachmentBos.forEach((id, hisAttachmentBos) -> {
            if (hisAttachmentBos == null) {
                // Ids mapped to null always lose all attachments of the entity; no flag is needed
                // here.
                AttachmentServiceHelper.remove(entityNumber, id);
            }
        });
        // Removing null entries changes the map held by hisAttachmentDataBo itself.
        mapHisAttachmentBos.entrySet().removeIf(entry -> entry.getValue() == null);
        mapHisAttachmentBos.forEach((id, hisAttachmentBos) -> hisAttachmentBos.forEach(bo -> {
            // 先删除
            if (bo.isRemove()) {
                // A remove-flagged Bo clears its panel on id first, and the upload below then adds
                // the Bo's list.
                final List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments(bo.getEntityNumber(),
                        id, bo.getAttachKey());
                oldAttachments.forEach(attachmentMaps -> {
                    oldAttachments.forEach(oldAttachment -> {
                        AttachmentServiceHelper.remove(bo.getEntityNumber(), bo.getId(),
                                oldAttachment.get("uid"));
                    });
                });
            }
            // 再更新
            HisAttachmentServiceHelper.upload(bo.getEntityNumber(), id, bo.getAttachKey(), bo.getAttachments());
        }));
    }

}
