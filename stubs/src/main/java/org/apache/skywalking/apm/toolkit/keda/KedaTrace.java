// Stand-in for an APM agent's toolkit, which no registry serves. With no agent attached such a
// toolkit traces nothing: spans are no-ops and the propagated context (sw8) is empty.
package org.apache.skywalking.apm.toolkit.keda;

public class KedaTrace {

    private KedaTrace() {
    }

    public static void start(String operationName) {
    }

    public static void start(String operationName, String sw8) {
    }

    public static String getSw8() {
        return "";
    }

    public static void tag(String key, String value) {
    }

    public static void end() {
    }
}
