/*
 * Returns the user IDs linked to a person as a JSON string. It reads them from a static cache that
 * other code fills through setEntityUserMap or getEntityUserMap. Keys in that cache are tenantId
 * plus a lookup prefix plus an entity name, and each maps person IDs to sets of user IDs. The
 * three public lookups differ only in the prefix. Each tries four entity names in a fixed order
 * and returns the first non-blank result, or "". Every lookup updates lastUseTime, and a daily
 * scheduled check clears the whole cache when no lookup has happened for over a day.
 */
package kd.hr.hbp.business.function.impl;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class UserFunctionImpl {

    public static final Log LOGGER = LogFactory.getLog(UserFunctionImpl.class);

    /**
     * This single thread runs the idle check, starting at once and then every 24 hours. A cache is
     * cleared only at a check that comes more than a day after the last lookup. A lookup just
     * after one check survives the next check (under 24 hours of idleness) and is cleared at the
     * one after. So an unused cache can last nearly two days.
     */
    private static final ScheduledExecutorService SCHEDULER_SERVICE = Executors.newSingleThreadScheduledExecutor();

    private static final UserFunctionImpl INSTANCE = new UserFunctionImpl();

    static {
        SCHEDULER_SERVICE.scheduleAtFixedRate(() -> {
            UserFunctionImpl instance = UserFunctionImpl.getInstance();
            long lastUseTime = instance.getLastUseTime();
            long currentTime = System.currentTimeMillis();

            // 如果最后使用时间大于1天，则释放缓存
            if (currentTime - lastUseTime > 86400000L) {
                instance.releaseCache();
            }

        }, 0L, 1L, TimeUnit.DAYS);
    }

    /**
     * key租户+指定实体
     * value是个map，人员和关联用户id的映射，其中内层map的key是人员ID
     */
    private static Map<String, Map<Long, Set<String>>> entityUserMap = Maps.newHashMapWithExpectedSize(16);

    private UserFunctionImpl() {
    }

    /**
     * This is set when INSTANCE is built, so the first check, which runs at once, finds almost no
     * idle time and keeps the cache.
     */
    private long lastUseTime = System.currentTimeMillis();

    public static UserFunctionImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 返回自己的user
     *
     * @param personIdObj
     * @return
     */
    public String getSelfUserId(Object personIdObj) {
        lastUseTime = System.currentTimeMillis();
        long personId;
        String userIds = "";
        if (personIdObj instanceof DynamicObject) {
           // The primary key must be a Long for this unboxing cast to work; any other key type
           // throws ClassCastException. An unparseable String, or any other argument type
           // including null, returns "" at once.
           personId = (long) ((DynamicObject) personIdObj).getPkValue();
        } else if (personIdObj instanceof Long) {
            personId = (long) personIdObj;
        } else if (personIdObj instanceof String) {
            try {
                personId = Long.parseLong((String) personIdObj);
            } catch (Exception e) {
                return userIds;
            }
        } else {
            return userIds;
        }

        String tenantId = RequestContext.get().getTenantId();
        // 先从用户实体中获取
        userIds = getLinkedUserIds(tenantId, "getPreSelf" + "bos_user", personId);
        // The order of entities sets the priority: bos_user first, then hrpi_person, hrpi_employee
        // and hrpi_depemp. A later entity is consulted only when every earlier one returns blank.
        if (StringUtils.isBlank(userIds)) {
            userIds = getLinkedUserIds(tenantId, "getPreSelf" + "hrpi_person", personId);
        }
        // 如果没有从人员实体获取到，则从任职经历中获取
        if (StringUtils.isBlank(userIds)) {
            userIds = getLinkedUserIds(tenantId, "getPreSelf" + "hrpi_employee", personId);
        }
        if (StringUtils.isBlank(userIds)) {
            userIds = getLinkedUserIds(tenantId, "getPreSelf" + "hrpi_depemp", personId);
        }

        return userIds;
    }

    /**
     * 获取当前人员的直属领导
     *
     * @param personIdObj
     * @return
     */
    public String getLeaderUserId(Object personIdObj) {
        // Same flow as getSelfUserId, but with the getPreLeader prefix, so these keys read a
        // different part of the shared cache.
        lastUseTime = System.currentTimeMillis();
        long personId;
        String leaderUserIds = "";
        if (personIdObj instanceof DynamicObject) {
            personId = (long) ((DynamicObject) personIdObj).getPkValue();
        } else if (personIdObj instanceof Long) {
            personId = (long) personIdObj;
        } else if (personIdObj instanceof String) {
            try {
                personId = Long.parseLong((String) personIdObj);
            } catch (Exception e) {
                return leaderUserIds;
            }
        } else {
            return leaderUserIds;
        }

        String tenantId = RequestContext.get().getTenantId();
        // 先从用户实体中获取
        leaderUserIds = getLinkedUserIds(tenantId, "getPreLeader" + "bos_user", personId);
        if (StringUtils.isBlank(leaderUserIds)) {
            leaderUserIds = getLinkedUserIds(tenantId, "getPreLeader" + "hrpi_person", personId);
        }
        // 如果没有从人员实体获取到，则从任职经历中获取
        if (StringUtils.isBlank(leaderUserIds)) {
            leaderUserIds = getLinkedUserIds(tenantId, "getPreLeader" + "hrpi_employee", personId);
        }
        if (StringUtils.isBlank(leaderUserIds)) {
            leaderUserIds = getLinkedUserIds(tenantId, "getPreLeader" + "hrpi_depemp", personId);
        }

        return leaderUserIds;
    }

    /**
     * 获取当前人员的部门负责人
     *
     * @param personIdObj
     * @return
     */
    public String getDeptLeaderUserId(Object personIdObj) {
        // Same flow again, with the getPreDeptLeader prefix.
        lastUseTime = System.currentTimeMillis();
        long personId;
        String leaderUserIds = "";
        if (personIdObj instanceof DynamicObject) {
            personId = (long) ((DynamicObject) personIdObj).getPkValue();
        } else if (personIdObj instanceof Long) {
            personId = (long) personIdObj;
        } else if (personIdObj instanceof String) {
            try {
                personId = Long.parseLong((String) personIdObj);
            } catch (Exception e) {
                return leaderUserIds;
            }
        } else {
            return leaderUserIds;
        }

        String tenantId = RequestContext.get().getTenantId();
        // 先从用户实体中获取
        leaderUserIds = getLinkedUserIds(tenantId, "getPreDeptLeader" + "bos_user", personId);
        if (StringUtils.isBlank(leaderUserIds)) {
            leaderUserIds = getLinkedUserIds(tenantId, "getPreDeptLeader" + "hrpi_person", personId);
        }
        // 如果没有从人员实体获取到，则从任职经历中获取
        if (StringUtils.isBlank(leaderUserIds)) {
            leaderUserIds = getLinkedUserIds(tenantId, "getPreDeptLeader" + "hrpi_employee", personId);
        }
        if (StringUtils.isBlank(leaderUserIds)) {
            leaderUserIds = getLinkedUserIds(tenantId, "getPreDeptLeader" + "hrpi_depemp", personId);
        }

        return leaderUserIds;

    }

    /**
     * 从缓存中获取人员的关联用户
     *
     * @param tenantId  租户
     * @param preKey    缓存key前缀
     * @param personId  人员ID
     * @return 关联的用户ID集合，json形式的字符串
     */
    private String getLinkedUserIds(String tenantId, String preKey, long personId) {
        // For tenant "t1" and prefix "getPreLeaderbos_user", the key is "t1getPreLeaderbos_user".
        // A missing or empty inner map, or a missing or empty set for the person, returns "" so
        // the caller moves on to the next entity.
        String key = tenantId + preKey;
        Map<Long, Set<String>> personUserIdMap = entityUserMap.get(key);
        if (MapUtils.isNotEmpty(personUserIdMap)) {
            Set<String> userIds = personUserIdMap.get(personId);
            if (CollectionUtils.isNotEmpty(userIds)) {
                return SerializationUtils.toJsonString(userIds);
            }
        }
        return "";
    }

    /**
     * 释放缓存
     */
    private void releaseCache() {
        // This clears the map in place. So if a map was handed in through setEntityUserMap, that
        // same object is emptied, and the caller still holding it sees the change.
        if (entityUserMap.size() > 0) {
            entityUserMap.clear();
        }
    }

    /**
     * Returns the live static map rather than a copy, so entries added through it are what the
     * lookups read.
     */
    public Map<String, Map<Long, Set<String>>> getEntityUserMap() {
        return entityUserMap;
    }

    /**
     * Replaces the static map for every caller, because it is assigned to the static field and not
     * to the instance.
     */
    public void setEntityUserMap(Map<String, Map<Long, Set<String>>> entityUserMap) {
        UserFunctionImpl.entityUserMap = entityUserMap;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }
}
