// Stand-in for the platform's class ORMArgInvalidException: a property or argument the data layer does not know.
package kd.bos.dataentity.exception;

import kd.bos.exception.KDException;

public class ORMArgInvalidException extends KDException {
    private static final long serialVersionUID = 1L;

    public ORMArgInvalidException(String message) {
        super(message);
    }
}
