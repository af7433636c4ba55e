/*
 * Picks the init service for a message: a new object each time, since a service keeps the state
 * of the one message it handles. The history-model scenes go to the service that clears a BO's
 * earlier rows before saving; every other scene to the plain save-operation service.
 */
package kd.hr.hbp.business.init;

import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitSceneEnum;

public class InitServiceFactory {

    private InitServiceFactory() {
    }

    public static IInitDomainDataService getService(InitInParam initInParam) {
        InitSceneEnum scene = initInParam.getScene();
        if (scene == InitSceneEnum.LINETIEMSEQ || scene == InitSceneEnum.LINETIMESEQ_VERSION) {
            return new HisModelSingleEntityInitOpServiceImpl();
        }
        return new CommonInitDomainDataByOpServiceImpl();
    }
}
