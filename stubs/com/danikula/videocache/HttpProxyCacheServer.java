/*
 * Stand-in for the video cache library, which no registry here serves: a small working cache with
 * only the members the app calls. Each address is downloaded once, in the background, into the
 * app's cache folder; once the whole file is stored its file address is handed out instead.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
        cacheDir.mkdirs();
    }

    /**
     * Returns the stored file's address once the whole file is stored; otherwise starts storing
     * it (one download per address at a time) and returns the address itself, which plays now.
     */
    public String getProxyUrl(final String url) {
        if (isCached(url)) {
            return Uri.fromFile(cacheFile(url)).toString();
        }
        if (downloading.add(url)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    store(url);
                }
            }).start();
        }
        return url;
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    private File cacheFile(String url) {
        try {
            return new File(cacheDir, URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Downloads to a partial file and renames it only when the whole file has arrived. */
    private void store(String url) {
        File partial = new File(cacheDir, cacheFile(url).getName() + ".download");
        try {
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            partial.renameTo(cacheFile(url));
        } catch (IOException e) {
            partial.delete();
        } finally {
            downloading.remove(url);
        }
    }
}
