/*
 * Holds one device chain's input parameters and lets one thread block until another thread has
 * supplied them, using a ReentrantLock and its Condition. updateFutureObj stores a value and
 * signals a waiter once every key that the LiteFlow helper lists for chainId is present.
 * waitFutureObj blocks on that condition for missing keys, with a fixed timeout or one given by
 * the caller. tuskCmpStepMap keeps component parameters in insertion order. Lombok generates the
 * accessors and constructors.
 */
package com.melrerel.rattletrap.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.middleware.googledapper.util.LoggerUtil;
import com.melrerel.rattletrap.common.LogUtil;
import com.melrerel.rattletrap.component.liteflow.helper.RattletrapLiteFlowHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * @描述 RattletrapDeviceChain 链路状态
 **/
@Data
@Slf4j
@AllArgsConstructor
@NoArgsConstructor
public class RattletrapDeviceChain {
    /**
     * Timeout in seconds used by the one-argument waitFutureObj.
     */
    public static final int             TIMEOUT = 5;
    private final ReentrantLock lock = new ReentrantLock();
    @JsonIgnore
    private final Condition     connectedCondition = lock.newCondition();
    
    /**
     * 设备链路 ID
     */
    private String chainId;
    /**
     * 设备名称
     */
    private String  deviceName;
    /**
     * 设备类型
     */
    private String  deviceType;
    /**
     * 入参的链路 key=变量名称;value=数值
     */
    private Map<String, Object> inputParamMap = new HashMap<>();
    /**
     * 《key=组件ID;value=组件参数(key=参数名称;value=参数值)》  入参、出参
     */
    private Map<String, Map<String, Object>> tuskCmpStepMap = new LinkedHashMap<>();
    /**
     * 节点执行结束
     */
    private boolean                          activityFinish;

    /**
     * 更新 inputParamMap
     * @param key 参数名称
     * @param value 参数值
     */
    public void updateFutureObj(String key, Object value) {
        // The put and the signal happen under the same lock; Condition.signal requires holding it,
        // and waiters read inputParamMap under it too.
        lock.lock();
        try {
            log.info("updateFutureObj lock");
            inputParamMap.put(key, value);
            LogUtil.debug(deviceName, "[FUTURE_OBJ][UPDATE]: deviceType={} deviceName={} key={} value={}", deviceType, deviceName, key, value);
            // 链路所需的入参全部就绪后，唤醒等待线程
            boolean signal = true;
            // Example: if the chain needs [a, b], a put of a alone leaves signal false; once b
            // also arrives, signal is true.
            List<String> chainInputParamKeys = RattletrapLiteFlowHelper.getChainInputParamKeys(chainId);
            for(String chainInputParamKey : chainInputParamKeys){
                if(!inputParamMap.containsKey(chainInputParamKey)){
                    signal = false;
                    break;
                }
            }

            if(signal){
                // signal wakes only one waiting thread; any other waiters stay blocked until their
                // own timeout.
                connectedCondition.signal();
            }

        }catch(Exception e){
            // Failures, such as in the helper lookup, are logged and not rethrown, so the caller
            // never sees them; the finally block still releases the lock.
            LoggerUtil.logError("updateFutureObj",e);
        }finally {
            lock.unlock();
            log.info("updateFutureObj unlock");
        }
    }
    /**
     * 阻塞等待 inputParamMap
     */
    public void waitFutureObj(List<String> keys) throws Exception{
        lock.lock();

        try {
            log.info("waitFutureObj lock");
            // Null or empty keys return at once without waiting.
            if(CollectionUtil.isEmpty(keys)){
                return;
            }      
            for(String key : keys){
                // Keys already present are skipped, so the loop reaches the await only at the
                // first missing key.
                if(inputParamMap.containsKey(key)){
                    continue;
                }

                // 如果唤醒超时,抛出异常
                if(!connectedCondition.await(TIMEOUT, TimeUnit.SECONDS)){  // 5s超时
                    // The message lists every key still missing. Example: for keys [a, b, c] with
                    // only a present, it reports [b, c].
                    List<String> timeOutKeys = new ArrayList<>();
                    for (String k : keys) {
                        if (!inputParamMap.containsKey(k)) {
                            timeOutKeys.add(k);
                        }
                    }
                    String msg = String.format("deviceType=%s deviceName=%s wait keys=%s timeout=%ss",deviceType,deviceName,timeOutKeys,TIMEOUT);
                    throw new Exception(msg);
                }
                // 只等待一次唤醒
                return;
            }
        }catch(Exception e){
            throw e;
        }finally {
            lock.unlock();
            log.info("waitFutureObj unlock");
        }

    }
	/**
	 * Same as the one-argument form, but the timeout in seconds comes from the caller. It is
	 * unboxed for await, so a null time throws NullPointerException.
	 */
	public void waitFutureObj(List<String> keys, Integer time) throws Exception {
		lock.lock();

		try {
			log.info("waitFutureObj lock");
			if (CollectionUtil.isEmpty(keys)) {
				return;
			}
			for (String key : keys) {
				if (inputParamMap.containsKey(key)) {
					continue;
				}

				// 如果唤醒超时,抛出异常
				if (!connectedCondition.await(time, TimeUnit.SECONDS)) { // 超时
					List<String> timeOutKeys = new ArrayList<>();
					for (String k : keys) {
						if (!inputParamMap.containsKey(k)) {
							timeOutKeys.add(k);
						}
					}
					// Reports the caller's timeout value in the message, not TIMEOUT.
					String msg = String.format("deviceType=%s deviceName=%s wait keys=%s timeout=%ss", deviceType, deviceName, timeOutKeys, time);
					throw new Exception(msg);
				}
				// 只等待一次唤醒
				return;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			lock.unlock();
			log.info("waitFutureObj unlock");
		}

	}
}
