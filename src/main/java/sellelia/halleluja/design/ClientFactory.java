/*
 * Singleton OkHttpClientFactory whose createNewNetworkModuleClient() builds an OkHttpClient from
 * OkHttpClientProvider.createClientBuilder(), sets 64 as its dispatcher's requests per host and
 * returns it.
 */
package sellelia.halleluja.design;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.OkHttpClient;

public final class ClientFactory implements OkHttpClientFactory {

    public static final ClientFactory INSTANCE = new ClientFactory();

    private ClientFactory() {
    }

    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        OkHttpClient client = OkHttpClientProvider.createClientBuilder().build();
        client.dispatcher().setMaxRequestsPerHost(64);
        return client;
    }

}
