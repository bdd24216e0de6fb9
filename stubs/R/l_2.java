/* Stand-in for the Toutiao report SDK's configuration; it keeps the app id and channel. */
package R;

public final class l_2 {
    public interface Logger {
        void log(String message, Throwable error);
    }

    final String appId;
    final String channel;

    public l_2(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void p0(int value) {
    }

    public void l0(boolean value) {
    }

    public void m0(Logger logger) {
    }

    public void k0(boolean value) {
    }
}
