/*
 * Works out how saving or submitting one dated record would change the other stored versions of
 * the same business object, and turns that into confirmation tips. The public processVersion reads
 * the record's "bsed"/"bsled" range and loads the stored versions' ranges by "boid". It then hands
 * each stored range to one of three per-case helpers, chosen by comparing start dates. Each helper
 * adds at most one HisVersionCalcResult, marking the old version deleted, shortened (first range)
 * or split (first plus second range). calcTipsVo runs that calculation, drops one no-tip case,
 * groups the results into add, update and delete maps, and fills the prompt texts.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcResult;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsData;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsVo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 版本生失效日期计算
 */
public class HisVersionCalcTipsService {

    /**
     * Lazily created shared instance; volatile so a thread that sees it non-null under
     * double-checked locking also sees it fully constructed.
     */
    private static volatile HisVersionCalcTipsService hisVersionCalcTipsService = null;

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two racing threads from both constructing
     * it. The class keeps no other fields, so all calls work only on their arguments.
     */
    public static HisVersionCalcTipsService getInstance() {
        if (hisVersionCalcTipsService == null) {
            synchronized (HisVersionCalcTipsService.class) {
                if (hisVersionCalcTipsService == null) {
                    hisVersionCalcTipsService = new HisVersionCalcTipsService();
                }
            }
        }
        return hisVersionCalcTipsService;
    }

    /**
     * 计算生失效日期
     */
    public List<HisVersionCalcResult> processVersion(DynamicObject dynamicObject) {
        // Returns null, not an empty list, for a null object, a missing start date or an end
        // before the start. An empty list means that no stored version overlaps the new range.
        if (dynamicObject == null) {
            return null;
        }
        // The helper is built from the object's own entity type, so the version lookup queries the
        // same entity the object belongs to.
        String entityNumber = dynamicObject.getDynamicObjectType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        //查询原有的数据版本
        Long boId = dynamicObject.getLong("boid");
        // Keys are version labels and values are their stored ranges (with ids). Each entry yields
        // at most one result below, so results never repeat a version.
        Map<String, EffStartEndDateBo> mapOldVersionEffDate = HisCommonEntityRepository
                .queryOldEffVersionEffDateByBoId(serviceHelper, boId);

        EffStartEndDateBo newEffStartEndDateBo = new EffStartEndDateBo();
        Date effStartDate = dynamicObject.getDate("bsed");

        if (effStartDate == null) { //生效日期为空，计算没有意义，直接跳过
            return null;
        }
        newEffStartEndDateBo.setEffectStartDate(effStartDate);

        Date effEndDate = dynamicObject.getDate("bsled");
        if (effEndDate == null) {
            // An open end becomes the far-future 2999 date, so the comparisons in the helpers
            // never meet a null end; removeUpdateOneVersion and calcTipsVo use the same value.
            effEndDate = HisEffDateCommonService.getInstance().getDate2999(null);
        }
        // Equal start and end is accepted: a one-day version is a valid range.
        if (effEndDate.getTime() < effStartDate.getTime()) {
            //失效日期 小于生效日期，有误，计算没有意义，直接跳过
            return null;
        }
        newEffStartEndDateBo.setEffectEndDate(effEndDate);
        List<HisVersionCalcResult> hisVersionCalcResultList = new ArrayList<>(8);

        // Fills the list in place; the order of results follows the iteration order of the
        // repository's map.
        processVersion(hisVersionCalcResultList, newEffStartEndDateBo, mapOldVersionEffDate);
        return hisVersionCalcResultList;
    }

    /**
     * 计算好后，组织提示信息
     * @param isSave true表保存，false表提交
     */
    public HisVersionCalcTipsVo calcTipsVo(DynamicObject dynamicObject, boolean isSave) {
        List<HisVersionCalcResult> hisVersionCalcResultList = processVersion(dynamicObject);
        // Must run before the empty check, so that the single suppressed update leaves an empty
        // list and no tips are shown.
        removeUpdateOneVersion(hisVersionCalcResultList);

        if (CollectionUtils.isEmpty(hisVersionCalcResultList)) {
            //计算结果为空，则不进行提示
            return null;
        }
        HisVersionCalcTipsVo hisVersionCalcTipsVo = new HisVersionCalcTipsVo();

         /*
            1.新增了数据版本，提示“新增%s个数据版本”
            （生失效日期都会发生变更，待生效、生效中、已失效都可能）
            2.修改了数据版本，提示“%s个版本的生/失效日期发生变更”
            3.删除了数据版本，提示“%s个数据版本被置为“已删除“状态（“已删除”状态数据不允许发生新的业务）”
         */
        HisVersionCalcTipsData addData = null;
        HisVersionCalcTipsData updateData = null;
        HisVersionCalcTipsData deleteData = null;

        // Version label to id as text, handed to the view object so each tip line can be traced
        // back to its stored record.
        Map<String, String> idVersionMap = new HashMap<>(hisVersionCalcResultList.size());
        String deleteDescription = ResManager.loadKDString("置为已删除状态。",
                "HisVersionCalcTipsService_1",
                "hrmp-hbp-business", new Object[0]);
        // Raw maps, created only when a result of that kind appears; a category with no results
        // keeps a null data object, which buildDesc uses to skip its description.
        Map mapDelete = null;
        Map mapAdd = null;
        Map mapUpdate = null;
        StringBuilder sbVersions = new StringBuilder();
        for (int i = 0; i < hisVersionCalcResultList.size(); i++) {
            HisVersionCalcResult hisVersionCalcResult = hisVersionCalcResultList.get(i);

            //新状态 已删除、待生效、生效中、已失效
            String newDataStatus = hisVersionCalcResult.getNewDataStatus();
            String version = hisVersionCalcResult.getVersion();
            Long id = hisVersionCalcResult.getId();

            // Deleted results go only to the delete map with a fixed text; their date ranges are
            // not described.
            if (EnumHisDataVersionStatus.DELETED.getStatus().equals(newDataStatus)) {
                if (mapDelete == null) {
                    mapDelete = new HashMap(16);
                }
                mapDelete.put(version + "：", deleteDescription);
                if (deleteData == null) {
                    deleteData = new HisVersionCalcTipsData();
                }
                deleteData.setData(mapDelete);
                if (hisVersionCalcTipsVo.getDeleteData() == null) {
                    hisVersionCalcTipsVo.setDeleteData(deleteData);
                }
            } else { //查看新增还是修改(这里是描述，实际结果还是要以新保存后的为准，即覆盖)
                // A second range is set only by processAfterVersion when the new range lies
                // strictly inside an old one, e.g. old day1~day30 and new day10~day20 leave
                // day21~day30 as an added version.
                if (hisVersionCalcResult.getSecondEffStartEndDateBo() != null) {
                    //新增了一条数据
                    if (mapAdd == null) {
                        mapAdd = new HashMap(1);
                    }

                    // The add text names the version the new piece copies its data from, followed
                    // by the new piece's date range.
                    StringBuilder addDesc = new StringBuilder(String.format(ResManager.loadKDString("数据与%1$s相同，%2$s",
                            "HisVersionCalcTipsService_16",
                            "hrmp-hbp-business", new Object[0]), version, buildAddDesc(hisVersionCalcResult)));

                    mapAdd.put(version, addDesc.toString());
                    if (addData == null) {
                        addData = new HisVersionCalcTipsData();
                    }
                    addData.setData(mapAdd);
                    hisVersionCalcTipsVo.setAddData(addData);
                }
                // A split result has both a first and a second range, so the same version is
                // counted in the add map and in the update map.
                if (hisVersionCalcResult.getFirstEffStartEndDateBo() != null
                        && hisVersionCalcResult.getOldEffStartEndDateBo() != null) {
                    //修改了一个版本
                    if (mapUpdate == null) {
                        mapUpdate = new HashMap(1);
                    }
                    mapUpdate.put(version + "：", buildUpdateDesc(hisVersionCalcResult));
                    if (updateData == null) {
                        updateData = new HisVersionCalcTipsData();
                    }
                    updateData.setData(mapUpdate);
                    hisVersionCalcTipsVo.setUpdateData(updateData);
                }
            }
            // Every result is listed, deleted ones included; this joined list is the "%s" of the
            // special description in buildDesc.
            sbVersions.append(version);
            if (i != hisVersionCalcResultList.size() - 1) {
                //如果当前不是最后一个，则添加一个分割
                sbVersions.append("、");
            }
            idVersionMap.put(version, String.valueOf(id));
        } //end for
        hisVersionCalcTipsVo.setIdVersionMap(idVersionMap);

        //计算当前状态
        Date endDate = dynamicObject.getDate("bsled");
        if (endDate == null) {
            endDate = HisEffDateCommonService.getInstance().getDate2999(null);
        }
        String dataStatus = HisEffDateCommonService.getInstance()
                .calcDataStatus(dynamicObject.getDate("bsed"), endDate);
        String dataStatusValue;
        if (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {
            dataStatusValue = ResManager.loadKDString("待生效",
                    "HisVersionCalcTipsService_2",
                    "hrmp-hbp-business", new Object[0]);
        } else if (EnumHisDataVersionStatus.INVALIDED.getStatus().equals(dataStatus)) {
            dataStatusValue = ResManager.loadKDString("已失效",
                    "HisVersionCalcTipsService_3",
                    "hrmp-hbp-business", new Object[0]);
        } else {
            dataStatusValue = ResManager.loadKDString("生效中",
                    "HisVersionCalcTipsService_4",
                    "hrmp-hbp-business", new Object[0]);
        }
        boolean isNewData = true;
        // A null or zero primary key means the record has never been stored; the key is cast to
        // Long here.
        if (dynamicObject.getPkValue() != null && (Long) dynamicObject.getPkValue() != 0) {
            isNewData = false;
        }
        // Category counts are only final after the loop, so the texts are built last from the
        // filled maps.
        buildDesc(hisVersionCalcTipsVo, isSave, dataStatusValue, sbVersions.toString(), isNewData);
        return hisVersionCalcTipsVo;
    }

    /**
     * 如果只有一个被修改的版本，没有新增，且其原失效日期为2999，则移除
     */
    private void removeUpdateOneVersion(List<HisVersionCalcResult>hisVersionCalcResultList) {
        //当前只有一个修改时，且不能有新增，不能有删除
        if (hisVersionCalcResultList == null) {
            return;
        }
        // Only a lone result is ever removed; if other versions are also affected, the tips stay
        // complete.
        if (hisVersionCalcResultList.size() != 1) {
            return;
        }
        //版本为删除类型，不在此类处理
        HisVersionCalcResult hisVersionCalcResult = hisVersionCalcResultList.get(0);
        if (EnumHisDataVersionStatus.DELETED.getStatus().equals(hisVersionCalcResult.getNewDataStatus())) {
            return;
        }
        //如果对应的修改对象不存在，则不处理，
        // 如果新增对象存在，则不处理
        // 如果失效日期等于2999，则移除掉
        if (!(hisVersionCalcResult.getFirstEffStartEndDateBo() != null
                && hisVersionCalcResult.getOldEffStartEndDateBo() != null )) {
            return;
        }
        if (hisVersionCalcResult.getSecondEffStartEndDateBo() != null) {
            return;
        }
        Date endDate = hisVersionCalcResult.getOldEffStartEndDateBo().getEffectEndDate();
        if (endDate == null) {
            //理论上不存在
            return;
        }
        // Compared by milliseconds, so the old end must equal exactly what getDate2999(null)
        // returns. Example: old day1~2999, new day10 with an open end gives only a shortening to
        // day1~day9; it is removed and calcTipsVo returns null.
        if (endDate.getTime() == HisEffDateCommonService.getInstance().getDate2999(null).getTime()) {
            hisVersionCalcResultList.remove(0);
        }
    }

    /**
     * 构建新增对象描述
     */
    private String buildAddDesc(HisVersionCalcResult hisVersionCalcResult) {
        // Deleted results have no new range to describe.
        if (EnumHisDataVersionStatus.DELETED.getStatus().equals(hisVersionCalcResult.getNewDataStatus())) {
            return null;
        }

        // Describes the split piece, i.e. the second range.
        return String.format(ResManager.loadKDString("生/失效日期%s。",
                "HisVersionCalcTipsService_5",
                "hrmp-hbp-business", new Object[0]), buildDateDesc(hisVersionCalcResult.getSecondEffStartEndDateBo()));
    }

    /**
     * 构建修改对象描述
     */
    private String buildUpdateDesc(HisVersionCalcResult hisVersionCalcResult) {
        if (EnumHisDataVersionStatus.DELETED.getStatus().equals(hisVersionCalcResult.getNewDataStatus())) {
            return null;
        }
        // The first placeholder takes the stored range and the second the recalculated first
        // range.
        return String.format(ResManager.loadKDString("生/失效日期%1$s修改为%2$s。",
                "HisVersionCalcTipsService_6",
                "hrmp-hbp-business", new Object[0]),
                buildDateDesc(hisVersionCalcResult.getOldEffStartEndDateBo()),
                buildDateDesc(hisVersionCalcResult.getFirstEffStartEndDateBo()));
    }

    /**
     * Renders "start~end" in the current user's date format; it returns null when the range or
     * either date is absent.
     */
    private String buildDateDesc(EffStartEndDateBo effStartEndDateBo) {
        if (effStartEndDateBo == null) {
            return null;
        }
        Date startDate = effStartEndDateBo.getEffectStartDate();
        Date endDate = effStartEndDateBo.getEffectEndDate();
        if (startDate == null || endDate == null) {
            return null;
        }
        SimpleDateFormat sdf = HRDateTimeUtils.getUserSettingFormat();
        StringBuilder description = new StringBuilder();
        description.append(sdf.format(startDate));
        description.append("~");
        description.append(sdf.format(endDate));
        return description.toString();
    }

    /**
     * 构建描述
     * @param isSave true表保存，false表提交
     * @param dataStatus 当前数据版本状态
     * @param versions 受影响的版本，以“、”分隔
     * @param isNewData 是否为新数据
     */
    private void buildDesc(HisVersionCalcTipsVo hisVersionCalcTipsVo,
                           boolean isSave,
                           String dataStatus,
                           String versions,
                           boolean isNewData) {
        HisVersionCalcTipsData addData = hisVersionCalcTipsVo.getAddData();
        HisVersionCalcTipsData updateData = hisVersionCalcTipsVo.getUpdateData();
        HisVersionCalcTipsData deleteData = hisVersionCalcTipsVo.getDeleteData();

        // Each category text is set only when its map holds entries; the count is the number of
        // distinct keys, which equals the number of versions because labels are unique.
        if (addData != null) {
            Map<String, String> mapAdd = addData.getData();
            if (mapAdd != null && mapAdd.size() > 0) {
                addData.setDescription(String.format(ResManager.loadKDString("新增%s个数据版本",
                        "HisVersionCalcTipsService_7",
                        "hrmp-hbp-business", new Object[0]), mapAdd.size()));
            }
        }
        if (updateData != null) {
            Map<String, String> mapUpdate = updateData.getData();
            if (mapUpdate != null && mapUpdate.size() > 0) {
                updateData.setDescription(String.format(ResManager.loadKDString("%s个版本的生/失效日期发生变更",
                        "HisVersionCalcTipsService_8",
                        "hrmp-hbp-business", new Object[0]), String.valueOf(mapUpdate.size())));
            }
        }
        if (deleteData != null) {
            Map<String, String> mapDelete = deleteData.getData();
            if (mapDelete != null && mapDelete.size() > 0) {
                deleteData.setDescription(String.format(ResManager.loadKDString("%s个数据版本被置为“已删除”状态（“已删除”状态数据不允许发生新的业务）。",
                        "HisVersionCalcTipsService_9",
                        "hrmp-hbp-business", new Object[0]), String.valueOf(mapDelete.size())));
            }
        }

        // On save, a general description is given only for a new record; for an existing record it
        // stays unset, and only the special and confirm texts are filled.
        if (isSave) { //保存
            if (isNewData) {
                //新增数据
                hisVersionCalcTipsVo.setDescription(ResManager.loadKDString("将新增一个“暂存”状态数据版本。",
                        "HisVersionCalcTipsService_10",
                        "hrmp-hbp-business", new Object[0]));
            }
            // The versions string lists every affected version in result order, separated by "、".
            hisVersionCalcTipsVo.setSpecialDescription(String.format(ResManager.loadKDString("特别说明：此“暂存”数据版本的生/失效日期与原有%s数据版本的生/失效日期重叠，当“暂存”数据版本生效时，数据版本将发生以下变化：",
                    "HisVersionCalcTipsService_11",
                    "hrmp-hbp-business", new Object[0]), versions));
            hisVersionCalcTipsVo.setCommitDescription(ResManager.loadKDString("确定保存吗？",
                    "HisVersionCalcTipsService_12",
                    "hrmp-hbp-business", new Object[0]));
        } else {
            //提交
            if (isNewData) {
                //新增数据
                hisVersionCalcTipsVo.setDescription(String.format(ResManager.loadKDString("确认变更后，将新增一个“%s”状态数据版本。",
                        "HisVersionCalcTipsService_13",
                        "hrmp-hbp-business", new Object[0]), dataStatus));
            } else {
                hisVersionCalcTipsVo.setDescription(String.format(ResManager.loadKDString("确认变更后，将此“暂存”数据版本置为“%s”状态。",
                        "HisVersionCalcTipsService_17",
                        "hrmp-hbp-business", new Object[0]), dataStatus));
            }
            hisVersionCalcTipsVo.setSpecialDescription(String.format(ResManager.loadKDString("特别说明：此“%1$s”数据版本的生/失效日期与原有%2$s数据版本的生/失效日期重叠，数据版本将发生以下变化：",
                    "HisVersionCalcTipsService_14",
                    "hrmp-hbp-business", new Object[0]), dataStatus, versions));
            hisVersionCalcTipsVo.setCommitDescription(ResManager.loadKDString("确定变更吗？",
                    "HisVersionCalcTipsService_15",
                    "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * 遍历原有版本的生失效日期，查看是否存在重叠
     *  1.新版本包含旧版本一部分：修改旧版本
     *  2.新版本完全覆盖旧版本：删除旧版本
     *  3.旧版本包含新版本且两端都有剩余：修改旧版本 && 新增新版本
     */
    private void processVersion(List<HisVersionCalcResult> hisVersionCalcResultList,
                                EffStartEndDateBo newEffStartEndDateBo,
                                Map<String, EffStartEndDateBo> mapOldVersionEffDate) {
        // Each stored version is checked only against the new range, never against the other
        // stored versions, so the outcome for one version does not depend on the others.
        for (Map.Entry<String, EffStartEndDateBo> entry : mapOldVersionEffDate.entrySet()) {
            String version = entry.getKey();
            EffStartEndDateBo oldEffStartEndDateBo = entry.getValue();
            /*
             * 按新旧版本生效日期的先后分别处理：
             *     1.新版本生效日期小于旧版本生效日期
             *     2.新版本生效日期大于旧版本生效日期
             *     3.新版本生效日期等于旧版本生效日期
             */
            Date effStartDate = newEffStartEndDateBo.getEffectStartDate();
            Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
            //比较两个日期
            if (effStartDate.getTime() < oldEffStartDate.getTime()) {
                processBeforeVersion(hisVersionCalcResultList, version, newEffStartEndDateBo, oldEffStartEndDateBo);
            } else if (effStartDate.getTime() > oldEffStartDate.getTime()) {
                processAfterVersion(hisVersionCalcResultList, version, newEffStartEndDateBo, oldEffStartEndDateBo);
            } else {
                processEqualsVersion(hisVersionCalcResultList, version, newEffStartEndDateBo, oldEffStartEndDateBo);
            }
        }
    }

    /**
     * 新版本生效日期早于旧版本生效日期
     * 1.新版本结束日期 < 旧版本生效日期 ： 不存在交叉
     * 2.新版本结束日期 >= 旧版本生效日期 &&  < 旧版本失效日期 ：存在交叉，但旧版本不会发生删除，视为修改
     * 3.新版本结束日期 >= 旧版本失效日期：会将老版本删除
     */
    private void processBeforeVersion(List<HisVersionCalcResult> hisVersionCalcResultList,
                                      String version,
                                      EffStartEndDateBo newEffStartEndDateBo,
                                      EffStartEndDateBo oldEffStartEndDateBo) {
        Date effEndDate = newEffStartEndDateBo.getEffectEndDate();
        Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
        Date oldEffEndDate = oldEffStartEndDateBo.getEffectEndDate();
        // Example: old day10~day30. A new day1~day5 ends before day10 and changes nothing. A new
        // day1~day20 shortens the old one to day21~day30. A new day1~day30 or later deletes it.
        if (effEndDate.getTime() >= oldEffStartDate.getTime()) { //需要进行叠加校验
            if (effEndDate.getTime() < oldEffEndDate.getTime()) {//存在交叉，但旧版本无需发生删除
                HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(
                        oldEffStartEndDateBo.getId(), oldEffStartDate, oldEffEndDate, version);
                hisVersionCalcResultList.add(hisVersionCalcResult);

                //旧的修改为：新版本结束日期+1天
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(effEndDate);
                // Adding a calendar day keeps the time of day of the new end date, and the result
                // then becomes the old version's new start.
                calendar.add(Calendar.DAY_OF_MONTH, 1); //加一天会自动处理闰年、大小月等的边界值
                Date newDate = calendar.getTime();
                EffStartEndDateBo firstEffStartEndDateBo = new EffStartEndDateBo();
                firstEffStartEndDateBo.setEffectStartDate(newDate);
                firstEffStartEndDateBo.setEffectEndDate(oldEffEndDate);
                hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);
            }
        }
        // This condition and the inner shortening condition cannot both hold, so each old version
        // yields at most one result here.
        if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
            //如果新版本结束日期 >= 旧版本失效日期，那么则把旧版本设置为删除状态
            HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(
                    oldEffStartEndDateBo.getId(), oldEffStartDate, oldEffEndDate, version);

            hisVersionCalcResultList.add(hisVersionCalcResult);
            // Only the status is set; no first range is recorded, so calcTipsVo treats this result
            // as a deletion only.
            hisVersionCalcResult.setNewDataStatus(EnumHisDataVersionStatus.DELETED.getStatus());
        }
    }

    /**
     * 新版本生效日期晚于旧版本生效日期
     * 1.新版本生效日期 <= 旧版本失效日期 && 新版本结束日期 >= 旧版本失效日期：
     *   修改老版本，老版本的失效日期修改为新版本生效日期的前一天
     * 2.新版本结束日期 < 旧版本失效日期：
     *   修改老版本（失效日期为新版本生效日期的前一天），并新增一个从新版本结束日期+1天到旧版本失效日期的版本
     */
    private void processAfterVersion(List<HisVersionCalcResult> hisVersionCalcResultList,
                                     String version,
                                     EffStartEndDateBo newEffStartEndDateBo,
                                     EffStartEndDateBo oldEffStartEndDateBo) {
        Date effStartDate = newEffStartEndDateBo.getEffectStartDate();
        Date effEndDate = newEffStartEndDateBo.getEffectEndDate();

        Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
        Date oldEffEndDate = oldEffStartEndDateBo.getEffectEndDate();

        // When the new start is after the old end, neither branch fires, because the new end is
        // never earlier than the new start and so is also after the old end.
        if (effStartDate.getTime() <= oldEffEndDate.getTime()) { //需要进行叠加校验,新版本的生效时间不晚于老版本的失效时间
            // Example: old day1~day30, new day10~day40: old becomes day1~day9 and no status is set
            // on the result.
            if (effEndDate.getTime() >= oldEffEndDate.getTime()) {//新版本覆盖到旧版本的失效时间
                //修改老版本( 老版本的失效时间修改为新版本的生效时间，这个时间需要是生效时间的前一天）
                //修改旧版本：新版本开始日期-1天
                HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(
                        oldEffStartEndDateBo.getId(), oldEffStartDate, oldEffEndDate, version);

                hisVersionCalcResultList.add(hisVersionCalcResult);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(effStartDate);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                EffStartEndDateBo firstEffStartEndDateBo = new EffStartEndDateBo();
                firstEffStartEndDateBo.setEffectStartDate(oldEffStartDate);
                firstEffStartEndDateBo.setEffectEndDate(calendar.getTime());
                hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);
            }
        }
        // This branch implies the new start is before the old end, since the new start is never
        // after the new end; so it never overlaps the shortening branch above.
        if (effEndDate.getTime() < oldEffEndDate.getTime()) { //如果老版本失效日期，大于新版本结束日期，则会新增一个版本
            //修改旧版本：生效日期为老版本生效日期，结束日期为新版本开始日期-1天
            //并新增一个，新结束日期+1天，到旧的结束日期
            HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(
                    oldEffStartEndDateBo.getId(), oldEffStartDate, oldEffEndDate, version);
            hisVersionCalcResultList.add(hisVersionCalcResult);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effStartDate);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            EffStartEndDateBo firstEffStartEndDateBo = new EffStartEndDateBo();
            firstEffStartEndDateBo.setEffectStartDate(oldEffStartDate);
            firstEffStartEndDateBo.setEffectEndDate(calendar.getTime());
            hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);

            //新增一个，新结束日期+1天，到旧的结束日期
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            // The status is that of the added version, the day after the new end through the old
            // end, e.g. day21~day30 for old day1~day30 and new day10~day20.
            String newDataStatus = HisEffDateCommonService.getInstance().calcDataStatus(
                    calendar.getTime(),
                    oldEffEndDate);

            EffStartEndDateBo secondEffStartEndDateBo = new EffStartEndDateBo();
            secondEffStartEndDateBo.setEffectStartDate(calendar.getTime());
            secondEffStartEndDateBo.setEffectEndDate(oldEffEndDate);
            hisVersionCalcResult.setSecondEffStartEndDateBo(secondEffStartEndDateBo);

            hisVersionCalcResult.setNewDataStatus(newDataStatus);
        }
    }

    /**
     * 两个版本生效日期一致
     * 1.如果新版本结束日期 >= 旧版本结束日期时，只会修改老的状态为已删除
     * 2.如果旧版本结束日期 > 新版本结束日期时，针对老数据会有时间的调整
     */
    private void processEqualsVersion(List<HisVersionCalcResult> hisVersionCalcResultList,
                                      String version,
                                      EffStartEndDateBo newEffStartEndDateBo,
                                      EffStartEndDateBo oldEffStartEndDateBo) {
        Date effEndDate = newEffStartEndDateBo.getEffectEndDate();

        Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
        Date oldEffEndDate = oldEffStartEndDateBo.getEffectEndDate();
        // With equal starts, reaching or passing the old end covers the whole old version, so it
        // is deleted outright.
        if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
            HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(
                    oldEffStartEndDateBo.getId(), oldEffStartDate, oldEffEndDate, version);
            hisVersionCalcResultList.add(hisVersionCalcResult);
            hisVersionCalcResult.setNewDataStatus(EnumHisDataVersionStatus.DELETED.getStatus());
        } else {
            // Example: old day1~day30, new day1~day20: old becomes day21~day30, and its status is
            // computed over that kept range.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            HisVersionCalcResult hisVersionCalcResult = buildHisVersionCalcResult(
                    oldEffStartEndDateBo.getId(), oldEffStartDate, oldEffEndDate, version);
            String newDataStatus = HisEffDateCommonService.getInstance().calcDataStatus(calendar.getTime(), oldEffEndDate);
            hisVersionCalcResult.setNewDataStatus(newDataStatus);
            EffStartEndDateBo firstEffStartEndDateBo = new EffStartEndDateBo();
            firstEffStartEndDateBo.setEffectStartDate(calendar.getTime());
            firstEffStartEndDateBo.setEffectEndDate(oldEffEndDate);
            hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);
            hisVersionCalcResult.setFirstEffStartEndDateBo(firstEffStartEndDateBo);
            hisVersionCalcResultList.add(hisVersionCalcResult);
        }
    }

    /**
     * Every result starts as the old version's id, label and a fresh copy of its stored range;
     * callers then add the first range, the second range and the new status as their case needs.
     */
    private HisVersionCalcResult buildHisVersionCalcResult(Long id,
                                                            Date oldEffStartDate,
                                                            Date oldEffEndDate,
                                                            String version) {
        HisVersionCalcResult hisVersionCalcResult = new HisVersionCalcResult();
        hisVersionCalcResult.setId(id);
        hisVersionCalcResult.setVersion(version);
        EffStartEndDateBo oldEffStartEndDateBo = new EffStartEndDateBo();
        oldEffStartEndDateBo.setEffectStartDate(oldEffStartDate);
        oldEffStartEndDateBo.setEffectEndDate(oldEffEndDate);
        hisVersionCalcResult.setOldEffStartEndDateBo(oldEffStartEndDateBo);
        return hisVersionCalcResult;
    }
}
