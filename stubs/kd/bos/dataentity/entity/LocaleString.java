/*
 * Stand-in for the host platform's LocaleString: texts by language code. The current language
 * is zh_CN unless the system property "kd.lang" says otherwise.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public String getLocaleValue() {
        return get(System.getProperty("kd.lang", "zh_CN"));
    }
}
