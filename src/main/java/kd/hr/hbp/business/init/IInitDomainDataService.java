/*
 * An init service: handle runs one init-task message, calling the step it names. The steps are
 * validate, save, the status changes and rollback.
 */
package kd.hr.hbp.business.init;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import kd.hr.hbp.common.init.InitInParam;

public interface IInitDomainDataService {

    void handle(InitInParam initInParam) throws InvocationTargetException, IOException;

    void validate();

    void save();

    void changeStatus();

    void changeSuccessStatus();

    void changeProcessingStatus();

    void changeValidatedStatus();

    void rollback();
}
