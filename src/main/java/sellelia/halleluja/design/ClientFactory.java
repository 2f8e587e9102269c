/*
 * Singleton f_2 whose a() gets a z_2 from g_2.c().c(), passes 64 to l on its u() result and
 * returns it.
 */
package sellelia.halleluja.design;

import D2.f_2;
import D2.g_2;

import U6.z_2;

public final class ClientFactory implements f_2 {

    public static final ClientFactory INSTANCE = new ClientFactory();

    private ClientFactory() {
    }

    @Override
    public z_2 a() {
        z_2 client = g_2.c().c();
        client.u().l(64);
        return client;
    }

}
