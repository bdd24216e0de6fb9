package com.cocos.game;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the update APK and copies streams with progress, a size cap and cancellation. */
final class ApkUpdateDownload {
    /** The same 512 MiB cap the installer copy uses. */
    static final long MAX_BYTES = 536870912L;

    interface Listener {
        boolean isCancelled();

        /** total is -1 when the server gives no length. */
        void progress(long transferred, long total);
    }

    /** A failure whose message is shown to the user as it is. */
    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private ApkUpdateDownload() {
    }

    static void fetch(String url, File target, Listener listener) throws IOException, Failure {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new Failure("更新包下载失败（" + status + "），请稍后重试");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(target)) {
                copy(input, output, connection.getContentLengthLong(), MAX_BYTES, listener);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Copies until the end of input; a known length must be met exactly and max never passed. */
    static long copy(InputStream input, OutputStream output, long length, long max, Listener listener)
            throws IOException, Failure {
        if (length > max) throw new Failure("更新包过大，请联系游戏客服");
        byte[] buffer = new byte[65536];
        long done = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (listener.isCancelled()) throw new Failure("更新已取消");
            done += read;
            if (done > max) throw new Failure("更新包过大，请联系游戏客服");
            output.write(buffer, 0, read);
            listener.progress(done, length);
        }
        if (length >= 0 && done != length) throw new Failure("更新包下载不完整，请重试");
        return done;
    }
}
