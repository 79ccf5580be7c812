/*
 * Checks that each RuleEngineCacheService eviction method removes its own keys from the shared
 * "bree" HRAppCache. The keys are "SceneDyObj_" plus the scene number, "policy_" plus each scene
 * number, "targetId_" plus each reference target id, and "target_" plus each target id. An
 * unrelated key must survive all four calls.
 */
package kd.hr.brm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

class RuleEngineCacheServiceTest {

    @Test
    void evictsSceneThenPolicyThenTargetEntries() {
        IHRAppCache cache = HRAppCache.get("bree");
        // Each value equals its key, so the last assertion can tell that "other" was left
        // untouched.
        for (String key : Arrays.asList("SceneDyObj_S9", "policy_S9", "policy_S10", "targetId_5", "targetId_6", "target_7", "other")) {
            cache.put(key, key);
        }

        RuleEngineCacheService.removeSceneCache("S9");
        RuleEngineCacheService.batchUpdatePolicyCache(Arrays.asList("S9", "S10"));
        RuleEngineCacheService.batchUpdateTargetRefCache(Arrays.asList(5L, 6L));
        RuleEngineCacheService.batchUpdateTargetCache(Arrays.asList(7L));

        for (String key : Arrays.asList("SceneDyObj_S9", "policy_S9", "policy_S10", "targetId_5", "targetId_6", "target_7")) {
            assertNull(cache.get(key), key);
        }
        assertEquals("other", cache.get("other"));
    }
}
