/*
 * Keeps a static table from chain id strings to chain loader classes, and preloads a given list of
 * loader classes by reflection. For each class, preLoadChains reads a static boolean field named
 * by FIELD_INIT_SUCCESS and, when it is false, calls a public static no-argument method named by
 * METHOD_LOAD_CHAIN. Because these members are found by name at run time, the compiler does not
 * check that a loader declares them. A misspelt or missing member only shows up as an exception
 * when preLoadChains reaches that class. The table is filled once, in the static initializer, when
 * this class is first initialized.
 */
package com.melrerel.rattletrap.component.liteflow.chains.helper;

import com.melrerel.rattletrap.component.liteflow.chains.CallbackRattletrapChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.CallbackTaskChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DealWithMsgChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DeviceRegChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DeviceStatusUpdateChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoAlarmReportChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoAreaActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceActivity4CallbackChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceActivity4SendChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceCancelActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceChargeActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceCommonActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceGetTrayActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceMoveActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDevicePauseActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDevicePutTrayActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceResumeActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceRotateActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceScanTrayCodeActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceSwitchMapActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoDeviceTriggerChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.DoUpdateEleInfoChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.ExecuteDeviceTriggerChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.GetAllDeviceStatusChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.GetAreaActivityByDeviceNameAndRobotChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.GetAreaActivityByDeviceNameChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.GetDeviceActivityByDeviceNameAndDeviceTypeChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.GetDeviceActivityByDeviceNameAndRobotChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.GetDeviceTriggerByDeviceNameAndDeviceTypeChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.OfflineJudgementDeviceStatusByRattletrapChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.OfflineJudgementDeviceStatusByTuskServiceIdChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.PushHyjalDeviceStatusByDeviceTypeChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.PushHyjalDeviceStatusByDeviceTypesAndNamesChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.PushHyjalDeviceStatusByMapIdChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.PushSingleHyjalDeviceStatusChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.SendActivityChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.robot.r.CallbackTask4LhdChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.robot.r.RollerDropChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.robot.r.RollerPickChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.robot.r.RollerSubstitutionChainLoader;
import com.melrerel.rattletrap.component.liteflow.chains.robot.r.SendRollerRollActivityChainLoader;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RattletrapChainConfigHelper {

    /**
     * Holds the same text as METHOD_LOAD_CHAIN, but preLoadChains looks the method up through
     * METHOD_LOAD_CHAIN, so renaming the loaders' method means changing that constant.
     */
    public final static String LOAD_CHAIN_METHOD = "loadChain";

    /**
     * Looked up with getDeclaredField, so each loader must declare this field itself rather than
     * inherit it. The field is read with get(null), so it must be static and readable from this
     * class without setAccessible. Otherwise the lookup or the read throws NoSuchFieldException or
     * IllegalAccessException.
     */
    public final static String FIELD_INIT_SUCCESS = "INIT_SUCCESS";

    public final static String DEPENDENT_CHAIN_LOADER_LIST = "DEPENDENT_CHAIN_LOADER_LIST";

    /**
     * Resolved with getMethod, which finds only public methods, inherited ones included. Because
     * it is invoked with a null target, the method must be static.
     */
    public final static String METHOD_LOAD_CHAIN = "loadChain";

    public final static String FIELD_INPUT_PARAM_KEYS = "INPUT_PARAM_KEYS";

    /**
     * A plain, mutable, unsynchronized HashMap that any caller can modify. Lookups must use the
     * exact registered id, and the suffixes differ between entries: some ids end in "Chain" and
     * others in "ChainLoader". A second put with an existing id would silently replace the earlier
     * class.
     */
    public final static Map<String, Class<?>> CHAIN_ID_AND_CHAIN_CLS_MAP = new HashMap<>();

    static {
        // The order of these puts does not matter to readers of the map, since HashMap iteration
        // order does not follow insertion order.
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("callbackTaskChain", CallbackTaskChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceActivityChain", DoDeviceActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceCancelActivityChain", DoDeviceCancelActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceChargeActivityChain", DoDeviceChargeActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceGetTrayActivityChain", DoDeviceGetTrayActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceMoveActivityChain", DoDeviceMoveActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDevicePauseActivityChain", DoDevicePauseActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDevicePutTrayActivityChain", DoDevicePutTrayActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceResumeActivityChain", DoDeviceResumeActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceScanTrayCodeActivityChain", DoDeviceScanTrayCodeActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceSwitchMapActivityChain", DoDeviceSwitchMapActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceRotateActivityChain", DoDeviceRotateActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("sendActivityChain", SendActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("offlineJudgementDeviceStatusByTuskServiceIdChain",
                OfflineJudgementDeviceStatusByTuskServiceIdChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("offlineJudgementDeviceStatusByRattletrapChain",
                OfflineJudgementDeviceStatusByRattletrapChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("getAllDeviceStatusChain",
                GetAllDeviceStatusChainLoader.class);
        // This id ends in "ChainLoader", so looking up "pushHyjalDeviceStatusByMapIdChain" returns
        // null rather than this loader.
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("pushHyjalDeviceStatusByMapIdChainLoader",
                PushHyjalDeviceStatusByMapIdChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("pushHyjalDeviceStatusByDeviceTypeChainLoader",
                PushHyjalDeviceStatusByDeviceTypeChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("pushSingleHyjalDeviceStatusChainLoader",
                PushSingleHyjalDeviceStatusChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceTriggerChainLoader",
                DoDeviceTriggerChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("executeDeviceTriggerChainLoader",
                ExecuteDeviceTriggerChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doAlarmReportChainLoader",
                DoAlarmReportChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceCommonActivityChain",
                DoDeviceCommonActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doAreaActivityChain",
                DoAreaActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("getAreaActivityByDeviceNameAndRobotChain",
                GetAreaActivityByDeviceNameAndRobotChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("getAreaActivityByDeviceNameChainLoader",
                GetAreaActivityByDeviceNameChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("getDeviceActivityByDeviceNameAndDeviceTypeChain",
                GetDeviceActivityByDeviceNameAndDeviceTypeChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("getDeviceActivityByDeviceNameAndRobotChain",
                GetDeviceActivityByDeviceNameAndRobotChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("dealWithMsgChain", DealWithMsgChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("deviceStatusUpdateChain", DeviceStatusUpdateChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doUpdateEleInfoChainLoader", DoUpdateEleInfoChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("deviceRegChain", DeviceRegChainLoader.class);
        // Loaders from the robot.r subpackage are registered in the same map as the others, so
        // their ids share one namespace with every other entry.
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("rollerPickChain", RollerPickChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("rollerDropChain", RollerDropChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("callbackTask4LhdChain", CallbackTask4LhdChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("sendRollerRollActivityChain", SendRollerRollActivityChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("callbackRattletrapChain", CallbackRattletrapChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("getDeviceTriggerByDeviceNameAndDeviceTypeChain",
                GetDeviceTriggerByDeviceNameAndDeviceTypeChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("rollerSubstitutionChain",
                RollerSubstitutionChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("pushHyjalDeviceStatusByDeviceTypesAndNamesChainLoader",
                PushHyjalDeviceStatusByDeviceTypesAndNamesChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceActivity4CallbackChain",
                DoDeviceActivity4CallbackChainLoader.class);
        CHAIN_ID_AND_CHAIN_CLS_MAP.put("doDeviceActivity4SendChain",
                DoDeviceActivity4SendChainLoader.class);

    }

    /**
     * Returns true only when every class in the list already reported INIT_SUCCESS as true. Any
     * class that reports false has its loadChain called, and that makes the result false even if
     * loading succeeds, because the flag is not read again afterwards. For example, given [A with
     * true, B with false], only B.loadChain runs and the method returns false. A null list throws
     * NullPointerException at the loop.
     */
    public static boolean preLoadChains(List<Class<?>> chainClsList) throws Exception {
        // Starts as true so that an empty list returns true with no reflection done.
        boolean res = true;
        for (Class<?> cls : chainClsList) {
            // The cast unboxes the field's Boolean value. A null value throws NullPointerException
            // and a non-boolean value throws ClassCastException, and either one stops the loop
            // before later classes are checked.
            boolean initSuccess = (boolean) cls.getDeclaredField(FIELD_INIT_SUCCESS).get(null);
            if (!initSuccess) {
                // Cleared before loading, so false means "at least one class needed loading", not
                // "loading failed".
                res = false;
                // Called with no parameter types, so only the zero-argument overload of loadChain
                // matches; a loader with only parameterised versions throws NoSuchMethodException.
                Method method = cls.getMethod(METHOD_LOAD_CHAIN);
                // Any value that loadChain returns is discarded. An exception it throws comes back
                // wrapped in InvocationTargetException and aborts the loop, leaving the remaining
                // classes in the list unchecked and unloaded.
                method.invoke(null);
            }
        }
        // Reaching this line means every class was either already initialized or had loadChain
        // complete without throwing.
        return res;
    }
}
