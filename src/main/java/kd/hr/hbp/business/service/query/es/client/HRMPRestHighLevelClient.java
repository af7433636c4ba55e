/*
 * The HR search-server client over the low-level Elasticsearch RestClient. ping sends HEAD / and
 * reports whether the server answered 200; an answer with an error status counts as not available,
 * while a failure to reach the server is thrown as IOException. close releases the connections.
 */
package kd.hr.hbp.business.service.query.es.client;

import java.io.Closeable;
import java.io.IOException;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;

public class HRMPRestHighLevelClient implements Closeable {

    private final RestClient restClient;

    public HRMPRestHighLevelClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public boolean ping(RequestOptions options) throws IOException {
        Request request = new Request("HEAD", "/");
        request.setOptions(options);
        try {
            Response response = restClient.performRequest(request);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (ResponseException e) {
            return false;
        }
    }

    public RestClient getRestClient() {
        return restClient;
    }

    @Override
    public void close() throws IOException {
        restClient.close();
    }
}
