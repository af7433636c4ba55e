/*
 * Parses and evaluates formula expressions. Variables are written between '$' signs, and their
 * names may contain δ. Before ExprParser parses an expression, the '$' signs are removed and each
 * δ becomes '_'. Parsed Expr objects are cached in one static map shared by all subclasses, keyed
 * by the raw expression text. For evaluation, the variable map keys are renamed the same way, and
 * the expression, Expr and variables go to HRFunctionHelper.executeFunction. The execute methods
 * log any failure and return null, while preExecute lets exceptions reach the caller.
 */
package kd.hr.hbp.business.function.service;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;

/**
 * 函数类执行的父类
 */
public abstract class AbstractFunctionExecuteService {

    private static final Log LOGGER = LogFactory.getLog(AbstractFunctionExecuteService.class);
    
    /**
     * The key is the raw text, before trimExpression, so two spellings that trim to the same text
     * are parsed and cached separately.
     */
    private static final Map<String, Expr> exprMap = new ConcurrentHashMap<>(16);

    private static final int CACHE_MAX_VAL = 100;

    /**
     * 解析公式
     *
     * @param expression
     * @return
     */
    public Expr parseExpr(String expression) {
        return getExprFromCacheMap(expression);
    }

    /**
     * 执行脚本，出错时记录日志并返回null
     *
     * @param expression 表达式
     * @return 结果
     */
    public Object execute(String expression, Map<String, Object> variableMap) {
        try {
            return executeExpr(expression, variableMap);
        } catch (Exception exception) {
            // Both the expression and the variables are logged before the exception, so the log
            // shows which input failed.
            LOGGER.error("AbstractFunctionExecuteService_execute_error_expression:{},variableMap:{}",expression, variableMap);
            LOGGER.error("AbstractFunctionExecuteService_execute_error",exception);
            return null;
        }
    }

    public Object execute(String expression, Expr expr, Map<String, Object> variableMap) {
        try {
            return executeExpr(expression, expr, variableMap);
        } catch (Exception exception) {
            LOGGER.error("AbstractFunctionExecuteService_execute_error_expression:{},variableMap:{}",expression, variableMap);
            LOGGER.error("AbstractFunctionExecuteService_execute_error",exception);
            return null;
        }
    }

    /**
     * Unlike execute, exceptions are not caught here, so a caller can tell a failure apart from a
     * null result.
     */
    public Object preExecute(String expression, Map<String, Object> variableMap) throws Exception {
        return executeExpr(expression, variableMap);
    }

    /**
     * 执行方法
     *
     * @param expression 表达式
     * @param variableMap 数据库数据的值
     * @return 计算值
     */
    private Object executeExpr(String expression, Map<String, Object> variableMap) throws Exception {
        Expr expr = getExprFromCacheMap(expression);
        if (variableMap != null) {
            variableMap = trimVariableMap(variableMap);
        }
        return HRFunctionHelper.executeFunction(expression, expr, variableMap);
    }

    /**
     * This overload uses the Expr it is given and never touches the cache.
     */
    private Object executeExpr(String expression, Expr expr, Map<String, Object> variableMap) throws Exception {
        if (variableMap != null) {
            variableMap = trimVariableMap(variableMap);
        }
        return HRFunctionHelper.executeFunction(expression, expr, variableMap);
    }
    
    public Expr getExprFromCacheMap(String expression) {
        Expr expr = exprMap.get(expression);
        if (expr == null) {
            expr = ExprParser.parse(trimExpression(expression));
            // The cache is emptied completely, not one entry at a time, when it reaches 100
            // entries, so it never holds more than 100. On the 101st distinct expression, only
            // that new entry remains.
            if(exprMap.size() >= CACHE_MAX_VAL){
                exprMap.clear();
            }
            exprMap.put(expression, expr);
        }
        return expr;
    }

    public void clearCache() {
        exprMap.clear();
    }

    /**
     * 获取Expr
     * @param expression 公式内容
     * @return
     */
    public static Expr getExpr(String expression) {
        // This parses every time and never reads or fills the shared cache.
        return ExprParser.parse(trimExpression(expression));
    }

    /**
     * 去掉表达式中变量两侧的$，并把变量名中的δ替换为_
     *
     * @param expression 表达式
     * @return 处理后的表达式
     */
    private static String trimExpression(String expression) {
        // Each '$' toggles whether characters are being collected, and a name is recorded on the
        // closing '$'. For "$aδb$+1", the name "aδb" is found and replaced with "a_b", giving
        // "a_b+1". If the last '$' has no partner, the text after it is never recorded, and that
        // '$' stays in place.
        Set<String> variables = new HashSet<>();
        StringBuilder varSb = new StringBuilder();
        boolean inVariable = false;
        for (int i = 0; i < expression.length(); i++) {
            char ch = expression.charAt(i);
            if (ch != '$' && inVariable) {
                varSb.append(ch);
            }
            if (ch == '$') {
                inVariable = !inVariable;
            }
            if (!inVariable && varSb.length() > 0) {
                variables.add(varSb.toString());
                varSb = new StringBuilder();
            }
        }
        for (String var : variables) {
            String newVar = var;
            if (var.contains("\u03b4")) {
                newVar = var.replace('\u03b4', '_');
            }
            // Every '$name$' occurrence is rewritten, whether or not the name contained δ, so all
            // '$' delimiters around recorded names are removed.
            expression = expression.replace("$" + var + "$", newVar);
        }
        return expression;
    }

    /**
     * 把变量名中的δ替换为_，与处理后的表达式保持一致
     * @param variableMap
     * @return
     */
    private Map<String, Object> trimVariableMap(Map<String, Object> variableMap) {
        // Writes to a new map, so the caller's map keeps its original keys. Keys that differ only
        // by δ versus '_' become the same key, and whichever entry is iterated last wins.
        Map<String, Object> newVariableMap = Maps.newHashMapWithExpectedSize(variableMap.size());
        for (Map.Entry<String, Object> varEntry : variableMap.entrySet()) {
            String fieldAlias = varEntry.getKey();
            if (fieldAlias.contains("\u03b4")) {
                fieldAlias = fieldAlias.replace('\u03b4', '_');
            }
            newVariableMap.put(fieldAlias, varEntry.getValue());
        }
        return newVariableMap;
    }
}
