/*
 * Renders the runtime content of a policy's rule or of a target: reads the template resource at
 * the given path and fills its ${name} placeholders from the records and names given, so the
 * content carries the rule's or target's conditions and results.
 */
package kd.hr.brm.business.web;

import com.google.common.io.Resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.brm.common.tools.RuleNamesTool;

/**
 * 规则转换服务：设计器对象转运行时规则内容
 */
public class RuleTransferService {

    /**
     * Matches ${name} with word characters only; ${ruleName} gives ruleName, while a form like
     * ${a-b} is not matched and stays in the text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    /**
     * 策略规则的运行时内容
     */
    public static String getRuleRuntimeContent(DynamicObject policyDy, DynamicObject designRule, String scene, String bizApp,
                                               String template) throws IOException {
        // Starts from bizApp, scene and packageName; the rule fields then go in under the names
        // the template uses.
        Map<String, String> values = getNames(bizApp, scene);
        values.put("policyNumber", policyDy.getString("number"));
        values.put("policyName", policyDy.getString("name"));
        values.put("policyMode", policyDy.getString("policymode"));
        values.put("ruleNumber", designRule.getString("rulenumber"));
        values.put("ruleName", designRule.getString("rulename"));
        values.put("ruleOrder", designRule.getString("ruleorder"));
        values.put("conditions", designRule.getString("filtercondition"));
        values.put("results", designRule.getString("results"));
        return fill(template, values);
    }

    /**
     * 指标的运行时内容
     */
    public static String getTargetRuleRuntimeContent(DynamicObject targetDy, String template, String sceneNum, String appNum)
            throws IOException {
        Map<String, String> values = getNames(appNum, sceneNum);
        values.put("targetNumber", targetDy.getString("number"));
        values.put("targetName", targetDy.getString("name"));
        values.put("targetType", targetDy.getString("targettypegroup"));
        values.put("returnType", targetDy.getString("returntype"));
        values.put("conditions", targetDy.getString("conditions"));
        values.put("results", targetDy.getString("results"));
        values.put("elses", targetDy.getString("elses"));
        return fill(template, values);
    }

    private static Map<String, String> getNames(String bizApp, String scene) {
        // Initial capacity 16; callers add eight entries (rule) or seven (target) to these three.
        Map<String, String> values = new HashMap<>(16);
        values.put("bizApp", bizApp);
        values.put("scene", scene);
        // The package name derives from the key, so hrpi and S001 give kd.hr.brm.rules.hrpi_S001.
        values.put("packageName", RuleNamesTool.getPackageDefaultName(RuleNamesTool.getSimpleKey(bizApp, scene)));
        return values;
    }

    /**
     * A placeholder without a value is left empty.
     */
    private static String fill(String template, Map<String, String> values) throws IOException {
        // The template is read again on each call, as UTF-8 through Guava, and resolved relative
        // to this class. A path without a leading slash is therefore looked up in this class's
        // package, and a missing resource makes getResource throw IllegalArgumentException.
        String text = Resources.toString(Resources.getResource(RuleTransferService.class, template), StandardCharsets.UTF_8);
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer content = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // A name absent from the map, or a null from getString, becomes empty;
            // quoteReplacement keeps dollar signs and backslashes in values literal.
            matcher.appendReplacement(content, Matcher.quoteReplacement(value == null ? "" : value));
        }
        // Copies the text after the last placeholder.
        matcher.appendTail(content);
        return content.toString();
    }
}
