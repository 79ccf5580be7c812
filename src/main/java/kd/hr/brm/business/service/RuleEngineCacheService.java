/*
 * Invalidates entries of the bree application cache after scene, policy or rule definition
 * changes. Each method only removes a key, built by String.format with Locale.ROOT from a fixed
 * prefix and the given scene number or id, and the batch methods call the single-key method once
 * per element.
 */
package kd.hr.brm.business.service;

import java.util.Collection;
import java.util.Locale;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * bree 使用的缓存管理：
 * 策略缓存的 key 为 policy_{sceneNum}
 */
public class RuleEngineCacheService {

    private static final IHRAppCache CACHE = HRAppCache.get("bree");


    /**
     * 清理场景的缓存
     * @param sceneNum 场景编码
     */
    public static void removeSceneCache(String sceneNum) {
        // Scene objects use the SceneDyObj_ prefix, so scene S01 removes SceneDyObj_S01.
        String cacheKey = String.format(Locale.ROOT, "SceneDyObj_%s", sceneNum);
        CACHE.remove(cacheKey);
    }

    /**
     * 更新单个场景缓存
     * @param sceneNum 场景编码
     */
    public static void updatePolicyCache(String sceneNum) {
        // Despite the method name, the policy entry is only removed, not rewritten.
        String cacheKey = getPolicyCacheKey(sceneNum);
        CACHE.remove(cacheKey);
    }

    /**
     * 批量更新场景缓存
     * @param sceneNums 场景编码列表
     */
    public static void batchUpdatePolicyCache(Collection<String> sceneNums) {
        // The collection must be non-null; each element is removed in iteration order.
        sceneNums.forEach(RuleEngineCacheService::updatePolicyCache);
    }

    /**
     * 更新规则定义和引用策略中间缓存
     */
    public static void updateTargetRefCache(Long policyId) {
        String cacheKey = getTargetIdCacheKey(policyId);
        CACHE.remove(cacheKey);
    }

    /**
     * 批量更新规则定义和引用策略中间缓存
     */
    public static void batchUpdateTargetRefCache(Collection<Long> policyIds) {
        policyIds.forEach(RuleEngineCacheService::updateTargetRefCache);
    }

    /**
     * 更新规则定义
     */
    public static void updateTargetCache(Long targetId) {
        String cacheKey = getTargetCacheKey(targetId);
        CACHE.remove(cacheKey);
    }

    /**
     * 批量更新规则定义
     */
    public static void batchUpdateTargetCache(Collection<Long> targetIds) {
        targetIds.forEach(RuleEngineCacheService::updateTargetCache);
    }

    private static String getPolicyCacheKey(String sceneNum) {
        return String.format(Locale.ROOT, "policy_%s", sceneNum);
    }

    private static String getTargetIdCacheKey(Long policyId) {
        // A null id formats as null, giving the key targetId_null.
        return String.format(Locale.ROOT, "targetId_%s", policyId);
    }

    private static String getTargetCacheKey(Long targetId) {
        return String.format(Locale.ROOT, "target_%s", targetId);
    }
}
