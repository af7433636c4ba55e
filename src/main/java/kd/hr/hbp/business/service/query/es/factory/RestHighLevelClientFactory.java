/*
 * Keeps one shared HRMPRestHighLevelClient for the "hr" server config, created on first use and
 * checked with a ping before each handout. getClient and closeClient are static synchronized, so
 * they lock the same class monitor, and the private helpers run only inside those calls. When a
 * ping fails or throws, the client is closed, the thread pauses briefly, and a new client is
 * built. After three such attempts a last ping decides between returning the client and throwing
 * KDBizException.
 */
package kd.hr.hbp.business.service.query.es.factory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.ESUtil;
import kd.hr.hbp.business.service.query.es.client.HRMPRestHighLevelClient;
import kd.hr.hbp.common.util.EsCommonUtils;

import org.elasticsearch.client.RequestOptions;

public class RestHighLevelClientFactory {
    private static final Log LOGGER = LogFactory.getLog(RestHighLevelClientFactory.class);
    /**
     * Lazily created shared instance, null until the first getClient call or after a successful
     * closeClient; every read and write happens under the class lock.
     */
    private static HRMPRestHighLevelClient client = null;

    private RestHighLevelClientFactory(){
    }

    public static synchronized HRMPRestHighLevelClient getClient(){
        if (client == null){
            initClient();
        }
        // Each failed or erroring ping replaces the client, so the next iteration pings the newly
        // built one.
        for (int i = 0; i < 3; i++) {
            try {
                boolean isAvailable = client.ping(RequestOptions.DEFAULT);
                if (isAvailable){
                    return client;
                }else{
                    retryCreateClient();
                }
            } catch (IOException ex) {
                LOGGER.error("get esClient error", ex);
                retryCreateClient();
            }
        }
        // Checks the client built by the third retry; a false result throws inside the try and is
        // caught below, so every failure path ends in the same KDBizException.
        try {
            boolean isAvailable = client.ping(RequestOptions.DEFAULT);
            if (isAvailable){
                return client;
            }else{
                throw new KDBizException("Get esClient erro after try 3 times!");
            }
        } catch (Exception ex) {
            LOGGER.error("get esClient error", ex);
            throw new KDBizException("Get esClient erro after try 3 times!");
        }
    }

    private static void retryCreateClient(){
        // Releases the old client's connections before the field is overwritten by initClient.
        closeClient();
        // wait 5ms before reconnecting
        LockSupport.parkNanos(5000000L);
        initClient();
    }

    private static void initClient(){
        client = createClient();
    }

    private static HRMPRestHighLevelClient createClient(){
        // Server settings are fetched again on every creation, including each retry.
        Map<String, String> configMap = EsCommonUtils.getServerConfig("hr");
        return ESUtil.createRestHighLevelClient(configMap);
    }

    public static synchronized void closeClient(){
        if (client!=null){
            try{
                client.close();
                // Closes the underlying low-level RestClient as well; the field is cleared only if
                // both closes succeed, otherwise the old reference stays and the error is just
                // logged.
                client.getRestClient().close();
                client = null;
            } catch(Exception ex){
                LOGGER.error(ex);
            }
        }
    }
}
