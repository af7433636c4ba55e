// Stand-in for the platform's class Expr: a parsed formula, evaluated here by Apache Commons JEXL with
// the given variable values; the public methods of a functions object are callable by their plain names.
package kd.bos.formula.excel;

import java.util.Map;

import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

public class Expr {

    private final JexlExpression expression;

    Expr(JexlExpression expression) {
        this.expression = expression;
    }

    /**
     * Evaluates the formula. A variable missing from the map, or a function the functions object does not
     * have, throws a JexlException.
     */
    public Object evaluate(Map<String, Object> variables, Object functions) {
        return expression.evaluate(new FormulaContext(variables, functions));
    }

    @Override
    public String toString() {
        return expression.getSourceText();
    }

    /** The variables, and the functions object as the namespace of unprefixed calls like f(x). */
    private static final class FormulaContext extends MapContext implements JexlContext.NamespaceResolver {

        private final Object functions;

        FormulaContext(Map<String, Object> variables, Object functions) {
            super(variables);
            this.functions = functions;
        }

        @Override
        public Object resolveNamespace(String name) {
            return name == null ? functions : null;
        }
    }
}
