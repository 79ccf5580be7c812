/*
 * Stand-in for the host platform's MultiLangEnumBridge: a prompt text with its resource id.
 */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String project;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, resourceId, project);
    }
}
