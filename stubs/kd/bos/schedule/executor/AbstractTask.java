/*
 * Stand-in for the host platform's AbstractTask: a scheduled task that the scheduler runs, and
 * whose fed-back result the scheduler reads.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public Map<String, Object> getCustomdata() {
        return customData;
    }
}
