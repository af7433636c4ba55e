/*
 * Picks the init service for a message: a new object each time, since a service keeps the state
 * of the one message it handles. Every scene goes to the service that saves through the save
 * operation.
 */
package kd.hr.hbp.business.init;

import kd.hr.hbp.common.init.InitInParam;

public class InitServiceFactory {

    private InitServiceFactory() {
    }

    public static IInitDomainDataService getService(InitInParam initInParam) {
        return new CommonInitDomainDataByOpServiceImpl();
    }
}
