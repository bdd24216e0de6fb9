/* Stand-in for the Toutiao report SDK's log callback. */
package com.bytedance.applog;

public interface ILogger {
    void log(String message, Throwable error);
}
