/*
 * Application subclass that holds one lazily created HttpProxyCacheServer, which activities share.
 */
package com.zalvaTec.bhaktamarstotra;

import android.app.Application;

import com.danikula.videocache.HttpProxyCacheServer;

public class App extends Application {
    private HttpProxyCacheServer proxyCacheServer;

    public HttpProxyCacheServer getProxyCacheServer() {
        // Built on the first call; later calls return that same instance.
        if(proxyCacheServer==null) {
            proxyCacheServer = createNewProxy();
        }
        return proxyCacheServer;
    }

    private HttpProxyCacheServer createNewProxy() {
        return new HttpProxyCacheServer(this);
    }
}
