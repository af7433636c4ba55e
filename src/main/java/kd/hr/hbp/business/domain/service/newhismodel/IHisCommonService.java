/*
 * Declares the shared history-model queries on entity metadata: which template an entity follows,
 * whether it is BU base data, the filter an F7 import uses and the settings of history F7 fields.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import java.util.List;
import java.util.Set;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseDataInfoBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;

public interface IHisCommonService {
    String entityInhRelation(String entityNumber);

    boolean isBuBaseData(String entityNum);

    HisInitReturnBo buildImportFilter(String mainEntityNumber, String f7FieldName, String baseEntityNumber);

    HisBaseDataInfoBo getHisControlAttribute(String billFormId, String f7FieldName);

    List<HisBaseDataInfoBo> getHisControlAttributeBatch(String billFormId, Set<String> f7FieldNames);
}
