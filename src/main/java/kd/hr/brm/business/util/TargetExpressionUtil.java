/*
 * Checks and translates the formula of a function target. A formula is written with scene
 * parameters as labels in full-width brackets, numbers, the operators + - * / % and round
 * brackets, as in "（员工） * 3 + （第二个参数） - 1". Translation replaces each label by its
 * parameter number wrapped as "$number$", the form the rule engine and SceneParamRefTool read.
 */
package kd.hr.brm.business.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 指标公式工具
 */
public class TargetExpressionUtil {

    /**
     * Matches a full-width bracketed label with no nested full-width brackets; group 1 is the
     * label, so （员工） gives 员工.
     */
    private static final Pattern VARIABLE = Pattern.compile("（([^（）]*)）");

    /**
     * The binary operators; a minus also serves as a sign where an operand is expected.
     */
    private static final String OPERATORS = "+-*/%";

    private static final MultiLangEnumBridge UNBALANCED = new MultiLangEnumBridge("公式中的括号不成对，请检查。",
            "TargetExpressionUtil_0", "hrmp-brm-business");

    private static final MultiLangEnumBridge OPERAND_MISSING = new MultiLangEnumBridge("公式中的运算符缺少运算对象，请检查。",
            "TargetExpressionUtil_1", "hrmp-brm-business");

    private static final MultiLangEnumBridge EMPTY_VARIABLE = new MultiLangEnumBridge("公式中存在空的变量，请检查。",
            "TargetExpressionUtil_2", "hrmp-brm-business");

    private static final MultiLangEnumBridge OPERATOR_MISSING = new MultiLangEnumBridge("公式中的运算对象之间缺少运算符，请检查。",
            "TargetExpressionUtil_3", "hrmp-brm-business");

    /**
     * 校验公式，合法时返回 null，否则返回错误提示
     */
    public static MultiLangEnumBridge validateExpression(String expression) {
        // Count of open ASCII round brackets, which must be back to 0 at the end.
        int depth = 0;
        // An operand is expected at the start, after an operator and after "("; a leading minus
        // is a sign.
        boolean expectOperand = true;
        int i = 0;
        while (i < expression.length()) {
            char ch = expression.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '（') {
                // A label ends at the first full-width closing bracket; a missing closer, or
                // another opener before it as in （a（b）, is unbalanced.
                int end = expression.indexOf('）', i);
                if (end < 0 || expression.substring(i + 1, end).indexOf('（') >= 0) {
                    return UNBALANCED;
                }
                if (expression.substring(i + 1, end).trim().isEmpty()) {
                    return EMPTY_VARIABLE;
                }
                // A label right after an operand, as in 2（员工）, lacks an operator.
                if (!expectOperand) {
                    return OPERATOR_MISSING;
                }
                expectOperand = false;
                i = end + 1;
            } else if (ch == '）') {
                // Matched full-width closers are skipped when a label is read, so any closer met
                // here is stray.
                return UNBALANCED;
            } else if (ch == '(') {
                if (!expectOperand) {
                    return OPERATOR_MISSING;
                }
                depth++;
                i++;
            } else if (ch == ')') {
                if (depth == 0) {
                    return UNBALANCED;
                }
                // A closer right after an operator or an opener, as in (1+) or (), has no operand
                // before it.
                if (expectOperand) {
                    return OPERAND_MISSING;
                }
                depth--;
                i++;
            } else if (OPERATORS.indexOf(ch) >= 0) {
                // So -1 passes, and 1--2 passes with the second minus read as a sign, while *1
                // fails.
                if (expectOperand && ch != '-') {
                    return OPERAND_MISSING;
                }
                expectOperand = true;
                i++;
            } else {
                if (!expectOperand) {
                    return OPERATOR_MISSING;
                }
                // Any other run up to whitespace, a bracket or an operator is one operand, such as
                // 3.5 or x; its characters are not checked further.
                while (i < expression.length() && !Character.isWhitespace(expression.charAt(i))
                        && "（）()".indexOf(expression.charAt(i)) < 0 && OPERATORS.indexOf(expression.charAt(i)) < 0) {
                    i++;
                }
                expectOperand = false;
            }
        }
        if (depth != 0) {
            return UNBALANCED;
        }
        // An empty or blank formula, or one ending in an operator such as 1+, still expects an
        // operand and fails; （员工） * 3 + （第二个参数） - 1 returns null.
        return expectOperand ? OPERAND_MISSING : null;
    }

    /**
     * 公式中的变量转参数编码。成功时 resultMap 的 successExpr 为转换后的公式并返回 true；
     * 有未定义的变量时 undefinedVal 列出这些变量并返回 false。
     *
     * @param variableMap 变量显示名 -> 参数编码
     */
    public static boolean transferExpression(String expression, Map<String, String> variableMap, Map<String, String> resultMap) {
        Matcher matcher = VARIABLE.matcher(expression);
        StringBuffer expr = new StringBuffer();
        // Insertion order keeps undefined labels in first-seen order, each listed once.
        Set<String> undefinedVals = new LinkedHashSet<>();
        while (matcher.find()) {
            // Trimmed, so （ 员工 ） looks up 员工.
            String label = matcher.group(1).trim();
            String number = variableMap.get(label);
            if (number == null) {
                undefinedVals.add(label);
            } else {
                // quoteReplacement keeps the dollar signs literal; a label 员工 mapped to emp.id
                // becomes $emp.id$.
                matcher.appendReplacement(expr, Matcher.quoteReplacement("$" + number + "$"));
            }
        }
        // On failure only undefinedVal is written, and the partly built text is dropped.
        if (!undefinedVals.isEmpty()) {
            resultMap.put("undefinedVal", String.join("、", undefinedVals));
            return false;
        }
        // appendTail adds the text after the last label, or the whole formula when it has no
        // label.
        matcher.appendTail(expr);
        resultMap.put("successExpr", expr.toString());
        return true;
    }
}
