// Stand-in for the platform's class ExprParser: parses formula text (numbers, "strings", variables,
// + - * /, comparisons, function calls) into an Expr, using Apache Commons JEXL's expression syntax.
package kd.bos.formula.excel;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public final class ExprParser {

    /**
     * Strict: an unknown variable or function is an error, not null. A formula only reads its variables,
     * so assignments are refused when parsing (a single '=' is a syntax error, not an assignment). The
     * functions object handed to Expr.evaluate may be of any class, so introspection is not restricted.
     */
    private static final JexlEngine ENGINE = new JexlBuilder()
        .features(new JexlFeatures().sideEffect(false).sideEffectGlobal(false))
        .permissions(JexlPermissions.UNRESTRICTED).strict(true).silent(false).safe(false).create();

    private ExprParser() {
    }

    /** Throws an unchecked JexlException for malformed text. */
    public static Expr parse(String text) {
        return new Expr(ENGINE.createExpression(text));
    }
}
