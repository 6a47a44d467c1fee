/*
 * Single debug-log entry point for the package; logD ignores its tag and message.
 */
package cn.com.brivotia.mobile.webview;

class Logger {

    static void logD(String clsName, String msg) {
    }

}
