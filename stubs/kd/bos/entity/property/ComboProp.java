/*
 * Stand-in for the host platform's ComboProp: a combo field's items, stored value to display
 * text.
 */
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp {

    private final Map<String, String> items;

    public ComboProp(Map<String, String> items) {
        this.items = items;
    }

    public String getItemByName(String value) {
        return items.get(value);
    }
}
