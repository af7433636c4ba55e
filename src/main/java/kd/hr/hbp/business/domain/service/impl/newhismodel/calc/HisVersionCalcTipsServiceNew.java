/*
 * Works out which confirmation tip to show when a record gets a new effective-date range.
 * processVersion reads the record's boid, start date and end date, loads the existing versions for
 * that boid, and compares the new range with each one. The comparison sets delete, update and
 * split flags on a HisVersionCalcTipsVoNew, and translated status labels are added afterwards.
 * calcTipsVo then picks one localized message from those flags, or returns null when nothing
 * overlaps. The shared instance keeps no state between calls.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsVoNew;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @Description 新历史模型版本计算提示语服务
 */
public class HisVersionCalcTipsServiceNew {
	/**
	 * Lazily created shared instance; volatile so the double-checked locking in getInstance hands
	 * other threads a fully built object.
	 */
	private static volatile HisVersionCalcTipsServiceNew hisVersionCalcTipsServiceNew = null;

	public static HisVersionCalcTipsServiceNew getInstance() {
		if (hisVersionCalcTipsServiceNew == null) {
			synchronized (HisVersionCalcTipsServiceNew.class) {
				if (hisVersionCalcTipsServiceNew == null) {
					hisVersionCalcTipsServiceNew = new HisVersionCalcTipsServiceNew();
				}
			}
		}
		return hisVersionCalcTipsServiceNew;
	}

	/**
	 * 计算提示语内容
	 *
	 * @param dynamicObject 动态对象
	 * @return 提示语
	 */
	public String calcTipsVo(DynamicObject dynamicObject) {
		// Null here means the record, its start date or its date order made the check impossible,
		// so no tip is shown.
		HisVersionCalcTipsVoNew hisVersionCalcTipsVoNew = processVersion(dynamicObject);
		if (hisVersionCalcTipsVoNew == null) {
			return null;
		}
		// 是否删除版本
		boolean isDelete = hisVersionCalcTipsVoNew.isDelete();
		// 是否更新版本日期
		boolean update = hisVersionCalcTipsVoNew.isUpdate();
		// 是否新增版本
		boolean newVersion = hisVersionCalcTipsVoNew.isNewVersion();

		String result;
		// Delete outranks the other flags: once any existing version is wholly covered, only the
		// two delete messages can be chosen, whatever newVersion says.
		if (isDelete) {
			// 存在日期重叠 如果更新其他版本的版本时间 提示删除部分的内容
			if (update) {
				// Update as well as delete means some other version only partly overlaps and will
				// have its dates cut.
				result = String.format(ResManager.loadKDString("确认变更后，将新增一个“%s”状态的版本，其日期范围与现有版本存在时间交叉，重叠部分将删除，未重叠部分的生/失效日期将自动调整。", "HisVersionCalcTipsServiceNew_1", "hrmp-hbp-business", new Object[0]), hisVersionCalcTipsVoNew.getDataStatusValue());
			} else {
				result = String.format(ResManager.loadKDString("确认变更后，将新增一个“%s”状态的版本，其日期范围已覆盖现有版本，被覆盖的版本将删除。", "HisVersionCalcTipsServiceNew_2", "hrmp-hbp-business", new Object[0]), hisVersionCalcTipsVoNew.getDataStatusValue());
			}
		} else {
			if (update) {
				String newVersionStatus = hisVersionCalcTipsVoNew.getNewVersionStatus();
				// A split is reported with its second status only when that status is non-empty;
				// translateStatus turns a missing status into an empty string, which falls through
				// to the single-version message.
				if (newVersion && StringUtils.isNotEmpty(newVersionStatus)) {
					result = String.format(ResManager.loadKDString("确认变更后，将新增“%1$s”以及“%2$s”两个状态版本，已有版本时间完全重叠将会被覆盖删除，未重叠部分将会按照生/失效日期进行切割。", "HisVersionCalcTipsServiceNew_7", "hrmp-hbp-business", new Object[0]), hisVersionCalcTipsVoNew.getDataStatusValue(), newVersionStatus);
				}else {
					result = String.format(ResManager.loadKDString("确认变更后，将新增一个“%s”状态的版本，其日期范围与现有版本存在时间交叉，现有版本的生/失效日期将自动调整。", "HisVersionCalcTipsServiceNew_3", "hrmp-hbp-business", new Object[0]), hisVersionCalcTipsVoNew.getDataStatusValue());
				}
			} else {
				// No flag set means the new range touches no existing version, so no confirmation
				// text is needed.
				result = null;
			}
		}
		return result;
	}

	public HisVersionCalcTipsVoNew processVersion(DynamicObject dynamicObject) {
		if (dynamicObject == null) {
			return null;
		}
		String entityNumber = dynamicObject.getDynamicObjectType().getName();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
		Long boId = dynamicObject.getLong("boid");
		//查询已有的版本
		List<EffStartEndDateBo> effStartEndDateBoList = HisCommonEntityRepository.queryOldEffVersionEffDateByBoIdNew(serviceHelper, boId);

		EffStartEndDateBo newEffStartEndDateBo = new EffStartEndDateBo();
		Date effStartDate = dynamicObject.getDate("bsed");
		// Without a start date there is no range to compare, so no tip.
		if (effStartDate == null) {
			return null;
		}
		newEffStartEndDateBo.setEffectStartDate(effStartDate);

		Date effEndDate = dynamicObject.getDate("bsled");
		// A missing end date is treated as open-ended, using the value from getDate2999(null).
		if (effEndDate == null) {
			effEndDate = HisEffDateCommonService.getInstance().getDate2999(null);
		}
		// A range ending before it starts is not compared and returns null, as for missing input.
		if (effEndDate.getTime() < effStartDate.getTime()) {
			return null;
		}

		newEffStartEndDateBo.setEffectEndDate(effEndDate);

		// The flags come from the existing versions only; the status labels below are filled in
		// afterwards on the same object.
		HisVersionCalcTipsVoNew hisVersionCalcTipsVoNew = processVersion(newEffStartEndDateBo, effStartEndDateBoList);
		//计算此次生效日期的状态
		String dataStatus = HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate);
		String dataStatusValue = translateStatus(dataStatus);
		hisVersionCalcTipsVoNew.setDataStatusValue(dataStatusValue);

		// Replaces the raw split-remainder status code with its label in place, or with an empty
		// string when no split was found.
		hisVersionCalcTipsVoNew.setNewVersionStatus(translateStatus(hisVersionCalcTipsVoNew.getNewVersionStatus()));
		return hisVersionCalcTipsVoNew;
	}

	/**
	 * Maps a status code to its localized label: TO_BE_EFFECT to pending, INVALIDED to no longer
	 * in effect, and any other non-empty code, unknown ones included, to in effect.
	 */
	private String translateStatus(String dataStatus){
		if(StringUtils.isEmpty(dataStatus)){
			return "";
		}
		String dataStatusValue;
		if (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {
			dataStatusValue = ResManager.loadKDString("待生效", "HisVersionCalcTipsServiceNew_4", "hrmp-hbp-business",
					new Object[0]);
		} else if (EnumHisDataVersionStatus.INVALIDED.getStatus().equals(dataStatus)) {
			dataStatusValue = ResManager.loadKDString("已失效", "HisVersionCalcTipsServiceNew_5", "hrmp-hbp-business",
					new Object[0]);
		} else {
			dataStatusValue = ResManager.loadKDString("生效中", "HisVersionCalcTipsServiceNew_6", "hrmp-hbp-business",
					new Object[0]);
		}
		return dataStatusValue;
	}

	/**
	 * 判断是进行版本更新还是删除或者是进行版本拆分
	 *
	 * @param newEffStartEndDateBo       待生效的版本日期
	 * @param effStartEndDateBoList 已有的版本日期
	 * @return 提示语计算结果
	 */
	private HisVersionCalcTipsVoNew processVersion(EffStartEndDateBo newEffStartEndDateBo, List<EffStartEndDateBo> effStartEndDateBoList) {
		// One result object gathers flags across all existing versions; flags are only ever set to
		// true, so a flag raised by one version stays raised.
		HisVersionCalcTipsVoNew hisVersionCalcTipsVoNew = new HisVersionCalcTipsVoNew();
		for (EffStartEndDateBo oldEffStartEndDateBo : effStartEndDateBoList) {
			// 待生效的版本生效日期 早于已有版本
			Date effStartDate = newEffStartEndDateBo.getEffectStartDate();
			Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
			// Each existing version is classed by whether the new range starts before it, after
			// it, or at the same instant.
			if (effStartDate.getTime() < oldEffStartDate.getTime()) {
				processBeforeVersion(hisVersionCalcTipsVoNew, newEffStartEndDateBo, oldEffStartEndDateBo);
			}else if (effStartDate.getTime() > oldEffStartDate.getTime()){
				processAfterVersion(hisVersionCalcTipsVoNew, newEffStartEndDateBo, oldEffStartEndDateBo);
			} else {
				processEqualsVersion(hisVersionCalcTipsVoNew, newEffStartEndDateBo, oldEffStartEndDateBo);
			}
			// Once both delete and update are set, the message chosen in calcTipsVo can no longer
			// change, so the remaining versions are skipped.
			if (hisVersionCalcTipsVoNew.isDelete() && hisVersionCalcTipsVoNew.isUpdate()) {
				break;
			}
		}
		return hisVersionCalcTipsVoNew;
	}

	/**
	 * 新版本生效日期比已有版本早
	 *
	 * @param hisVersionCalcTipsVoNew    结果返回
	 * @param newEffStartEndDateBo       待生效的版本
	 * @param oldEffStartEndDateBo 已有的版本
	 */
	private void processBeforeVersion(HisVersionCalcTipsVoNew hisVersionCalcTipsVoNew, EffStartEndDateBo newEffStartEndDateBo, EffStartEndDateBo oldEffStartEndDateBo) {
		// New range starts first. Example with day numbers: old is 10–20. New 5–15 ends inside it,
		// so old is trimmed (update). New 5–25 covers it (delete). New 5–8 ends before it and sets
		// nothing.
		Date effEndDate = newEffStartEndDateBo.getEffectEndDate();
		Date oldEffStartDate = oldEffStartEndDateBo.getEffectStartDate();
		Date oldEffEndDate = oldEffStartEndDateBo.getEffectEndDate();

		// 待生效的版本生效截止日期大于等于已有版本的生效时间 并且小于已有版本的截止日期 版本执行更新即可
		if (effEndDate.getTime() >= oldEffStartDate.getTime() && effEndDate.getTime() < oldEffEndDate.getTime()) {
			hisVersionCalcTipsVoNew.setUpdate(true);
		}
		// 待生效的版本生效截止日期要大于等于已有版本的截止日期 执行删除动作
		if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
			hisVersionCalcTipsVoNew.setDelete(true);
		}
	}

	/**
	 * 已有版本的生效日期比新版本的生效日期早
	 * @param hisVersionCalcTipsVoNew    结果返回
	 * @param newEffStartEndDateBo		待生效的版本
	 * @param oldEffStartEndDateBo 已有的版本
	 */
	private void processAfterVersion(HisVersionCalcTipsVoNew hisVersionCalcTipsVoNew, EffStartEndDateBo newEffStartEndDateBo, EffStartEndDateBo oldEffStartEndDateBo) {
		// New range starts later. Example: old is 1–30. New 25–40 overlaps its tail (update). New
		// 10–20 sits inside it and splits it. New 35–40 starts after old ends, so neither test
		// passes and nothing is set.
		Date effStartDate = newEffStartEndDateBo.getEffectStartDate();
		Date effEndDate = newEffStartEndDateBo.getEffectEndDate();
		Date oldEffEndDate = oldEffStartEndDateBo.getEffectEndDate();

		// 待生效的版本生效日期 小于等于已有版本的截止日期 并且待生效版本截止日期大于等于已有版本截止日期 版本执行更新即可
		if (effStartDate.getTime() <= oldEffEndDate.getTime() && effEndDate.getTime() >= oldEffEndDate.getTime()) {
			hisVersionCalcTipsVoNew.setUpdate(true);
		}

		// Starting after the old start and ending before the old end leaves old days on both sides
		// of the new range.
		if (effEndDate.getTime() < oldEffEndDate.getTime()){
			// 需要进行版本拆分
			hisVersionCalcTipsVoNew.setUpdate(true);
			hisVersionCalcTipsVoNew.setNewVersion(true);
			//计算拆分之后新版本的状态
			Date newEffStartDate = HRDateTimeUtils.addDays(1, effEndDate);
			// The remainder runs from the day after the new end to the old end; in the 1–30 and
			// 10–20 example that is 21–30. A later split overwrites an earlier one's status.
			hisVersionCalcTipsVoNew.setNewVersionStatus(HisEffDateCommonService.getInstance().calcDataStatus(newEffStartDate, oldEffEndDate));
		}
	}

	/**
	 * 已有版本的生效日期与新版本的生效日期是同一天
	 * @param hisVersionCalcTipsVoNew    结果返回
	 * @param newEffStartEndDateBo		待生效的版本
	 * @param oldEffStartEndDateBo 已有的版本
	 */
	private void processEqualsVersion(HisVersionCalcTipsVoNew hisVersionCalcTipsVoNew, EffStartEndDateBo newEffStartEndDateBo, EffStartEndDateBo oldEffStartEndDateBo) {
		// Same start: a new end at or past the old end covers the old version entirely (delete);
		// an earlier end only shortens it from the front (update).
		Date effEndDate = newEffStartEndDateBo.getEffectEndDate();
		Date oldEffEndDate = oldEffStartEndDateBo.getEffectEndDate();
		//日期完全重叠
		if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
			hisVersionCalcTipsVoNew.setDelete(true);
		} else {
			hisVersionCalcTipsVoNew.setUpdate(true);
		}
	}
}
