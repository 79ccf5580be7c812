/*
 * Names under which runtime rules are grouped: the knowledge-base key of a business app and a
 * scene, and the default package name of the rules under that key.
 */
package kd.hr.brm.common.tools;

/**
 * 规则命名工具
 */
public class RuleNamesTool {

    private RuleNamesTool() {
    }

    /**
     * 知识库键，如 hrpi 与 S001 得 hrpi_S001
     */
    public static String getSimpleKey(String bizApp, String scene) {
        return bizApp + "_" + scene;
    }

    /**
     * 知识库默认包名，如 hrpi_S001 得 kd.hr.brm.rules.hrpi_S001
     */
    public static String getPackageDefaultName(String kbaseKey) {
        return "kd.hr.brm.rules." + kbaseKey;
    }
}
