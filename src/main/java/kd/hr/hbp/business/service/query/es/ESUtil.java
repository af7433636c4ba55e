/*
 * Builds the search-server client from a server config (EsCommonUtils.getServerConfig): one node
 * per host in "ip", all on "port" (else the scheme's default port) with scheme "protocol"
 * (default http).
 */
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.query.es.client.HRMPRestHighLevelClient;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;

public class ESUtil {

    private ESUtil() {
    }

    public static HRMPRestHighLevelClient createRestHighLevelClient(Map<String, String> config) {
        // A null config fails with the same message as a missing ip entry, so config is known to
        // be non-null below.
        String ips = config == null ? null : config.get(EsCommonUtils.IP);
        if (HRStringUtils.isEmpty(ips)) {
            throw new KDBizException(ResManager.loadKDString("搜索服务器地址未配置。", "ESUtil_0", "hrmp-hbp-business"));
        }
        String port = config.get(EsCommonUtils.PORT);
        String protocol = config.get(EsCommonUtils.PROTOCOL);
        List<HttpHost> hosts = new ArrayList<>();
        // Entries are split on commas and trimmed, and blank ones are dropped; for example "a, ,b"
        // gives the two hosts a and b.
        for (String ip : ips.split(",")) {
            if (HRStringUtils.isNotEmpty(ip.trim())) {
                // A port of -1 tells HttpHost to use the default port of the scheme; a port that
                // is not a number makes Integer.parseInt throw NumberFormatException.
                hosts.add(new HttpHost(ip.trim(), HRStringUtils.isEmpty(port) ? -1 : Integer.parseInt(port),
                        HRStringUtils.isEmpty(protocol) ? "http" : protocol));
            }
        }
        // When ip holds only commas or blanks the host array is empty, and RestClient.builder
        // rejects it.
        return new HRMPRestHighLevelClient(RestClient.builder(hosts.toArray(new HttpHost[0])).build());
    }
}
