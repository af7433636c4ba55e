/*
 * Evaluates a parsed formula with its variable values. This is where the HR formula functions are
 * joined to formulas: getRemainingDaysOfRetirement (PersonFunctionImpl), getDateNormalDayCount
 * (DateCompareImpl) and getSelfUserId / getLeaderUserId / getDeptLeaderUserId (UserFunctionImpl) are
 * callable in a formula by these names.
 */
package kd.hr.hbp.business.function.helper;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.function.impl.DateCompareImpl;
import kd.hr.hbp.business.function.impl.PersonFunctionImpl;
import kd.hr.hbp.business.function.impl.UserFunctionImpl;

public class HRFunctionHelper {

    private static final HRFunctions FUNCTIONS = new HRFunctions();

    private HRFunctionHelper() {
    }

    /**
     * 执行公式
     *
     * @param expression  公式内容（已解析为expr）
     * @param expr        解析后的公式
     * @param variableMap 变量名与变量值，可为null
     * @return 计算结果
     */
    public static Object executeFunction(String expression, Expr expr, Map<String, Object> variableMap) {
        Map<String, Object> variables = variableMap == null ? Collections.<String, Object>emptyMap() : variableMap;
        return expr.evaluate(variables, FUNCTIONS);
    }

    /**
     * The functions a formula can call, each handing on to the class that computes it.
     */
    public static final class HRFunctions {

        private HRFunctions() {
        }

        public Integer getRemainingDaysOfRetirement(Date birthDate, Object gender, Boolean isOfficial) {
            return PersonFunctionImpl.getRemainingDaysOfRetirement(birthDate, gender, isOfficial);
        }

        public Integer getDateNormalDayCount(Date birthday) {
            return DateCompareImpl.getDateNormalDayCount(birthday);
        }

        public String getSelfUserId(Object personId) {
            return UserFunctionImpl.getInstance().getSelfUserId(personId);
        }

        public String getLeaderUserId(Object personId) {
            return UserFunctionImpl.getInstance().getLeaderUserId(personId);
        }

        public String getDeptLeaderUserId(Object personId) {
            return UserFunctionImpl.getInstance().getDeptLeaderUserId(personId);
        }
    }
}
