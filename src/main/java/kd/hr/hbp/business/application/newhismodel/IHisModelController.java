package kd.hr.hbp.business.application.newhismodel;

import java.util.List;

import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordReturnParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisDelVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 历史模型核心数据操作接口
 */
public interface IHisModelController {

    /**
     * 版本数据变动
     * @param hisVersionParamBo 参数实体
     * @return 返回数据
     */
    HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo hisVersionParamBo);

    /**
     * 非时间线下，版本数据变动
     * @param hisVersionParamBo 参数实体
     * @return 返回数据
     */
    HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo hisVersionParamBo);

    /**
     * 撤销调用
     */
    void revocationEvent(HisTransRevocationListBo transRevocationListBo);

    /**
     * 批量版本变动接口
     * @param hisVersionParamBoListBo 批量版本变动参数
     * @return 批量版本变动返回数据
     */
    HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo hisVersionParamBoListBo);

    /**
     * 启用禁用历史对象版本
     */
    void disableOrEnableBo(HisEnableParamBo hisEnableParamBo);

    /**
     * 删除bo数据
     * @param deleteVersionParam 删除参数实体
     */
    void deleteBo(HisBaseBo deleteVersionParam);

    /**
     * 通过删除初始化批次删除bo数据
     * @param hisEntityDeleteVersionParamBo 删除参数实体
     * @return 返回无法删除的数据信息
     */
    List<String> deleteBoByInitBatch(HisDelVersionApiParam hisEntityDeleteVersionParamBo);

    /**
     * 通过id和删除初始化批次删除导入的数据
     * @param hisEntityDeleteVersionParamBo 删除参数实体
     * @return 返回无法删除的数据信息
     */
    List<String> deleteBoByInitBatchAndBoid(HisDelVersionApiParam hisEntityDeleteVersionParamBo);

    /**
     * 历史模型导入接口
     *
     * @param hisImportBo 导入实体信息
     * @return 导入返回实体信息
     */
    HisResponse<ImportRespData> hisLineImportData(HisImportBo hisImportBo);

    /**
     * 构造非线性导入参数
     * @param entityNumber 实体编码
     * @param fieldName 过滤字段名
     * @param fieldValue 过滤字段值
     * @return 非线性过滤参数
     */
    HisInitReturnBo buildImportFilter(String entityNumber, String fieldName, String fieldValue);

    /**
     * 历史模型非线性导入接口
     * @param hisImportBo 导入实体信息
     * @return 导入返回实体信息
     */
    HisResponse<ImportRespData> hisNonLineImportData(HisImportBo hisImportBo);

    /**
     * 查询实体是否有继承关联关系
     *
     * @param entityNumber 需要查询的实体编号
     * @return 返回主实体编号
     */
    String entityInhRelation(String entityNumber);

    /**
     * 批量作废历史对象
     *
     * @param hisBatchDiscardApiBo 批量作废入参实体
     */
    void batchDiscardBoData(HisBatchDiscardApiBo hisBatchDiscardApiBo);

    /**
     * 作废历史模型底层数据
     *
     * @param hisDiscardApiBo 入参实体
     */
    void discardBoData(HisDiscardApiBo hisDiscardApiBo);

    /**
     * 修订接口
     * @param hisVersionReviseParamBo 修订的参数实体
     * @return 修订成功返回的数据实体
     */
    HrApiResponse<HisVersionReviseResultBo> reviseVersion(HisVersionReviseParamBo hisVersionReviseParamBo);

    /**
     * 获取修订记录
     */
    HrApiResponse<List<HisReviseRecordReturnParamBo>> getReviseRecord(HisReviseRecordParamBo hisReviseRecordParamBo);

    /**
     * 版本保存重算
     *
     * @return HisVersionCalcApiResult
     */
    HrApiResponse<HisVersionCalcApiResult> hisVersionSaveCalc(HisVersionCalcApiParam hisVersionCalcApiParam);

    /**
     * 查询更晚的事件
     * @param hisSearchLaterEventParam 查询晚事件参数
     * @return 根据入参实体，查出获取的更晚版本的数据
     */
	HrApiResponse<HisSearchLaterEventResult> searchLaterEvent(HisSearchLaterEventParam hisSearchLaterEventParam);
}
