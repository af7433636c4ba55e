/*
 * Tests the formula engine's base behaviour: $name$ variables are read from a map, the result type
 * follows the expression, and errors surface in two ways. execute returns null for a parse error,
 * a missing variable or an unknown function, while preExecute lets the parse error reach the
 * caller.
 */
package kd.hr.hbp.business.function.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AbstractFunctionExecuteServiceTest {

    /**
     * An empty anonymous subclass is enough to reach the concrete execute and preExecute methods.
     */
    private final AbstractFunctionExecuteService service = new AbstractFunctionExecuteService() {
    };

    @Test
    public void dollarVariablesWithDeltaAreEvaluated() {
        Map<String, Object> vars = new HashMap<>();
        // The key contains a Greek delta, and it must still resolve as one variable name.
        vars.put("a\u03b4b", 2);
        // The exact Number type is not fixed, so only intValue is compared.
        assertEquals(3, ((Number) service.execute("$a\u03b4b$+1", vars)).intValue());
        // the caller's map keeps its key
        assertEquals(Collections.singleton("a\u03b4b"), vars.keySet());
        // A comparison yields a Boolean: 3*2 = 6, which is greater than 5.
        assertEquals(Boolean.TRUE, service.execute("$x$*2 > $y$", map("x", 3, "y", 5)));
    }

    @Test
    public void malformedFormulaGivesNullFromExecuteAndThrowsFromPreExecute() {
        assertNull(service.execute("1+", null));
        try {
            service.preExecute("1+", null);
            fail("a malformed formula must throw");
        } catch (Exception expected) {
            // the parse error reaches the caller
        }
    }

    @Test
    public void missingVariableOrUnknownFunctionGivesNull() {
        assertNull(service.execute("$x$+1", null));
        assertNull(service.execute("noSuchFunction(1)", null));
    }

    /**
     * Builds a map with two variables so that one formula can name both.
     */
    private static Map<String, Object> map(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
