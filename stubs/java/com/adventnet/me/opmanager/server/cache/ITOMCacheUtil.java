/* Stand-in for the host's named in-memory caches. */
package com.adventnet.me.opmanager.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMCacheUtil {

	private static ITOMCacheUtil cacheUtil = null;
	private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<String, Map<Object, Object>>();

	public static synchronized ITOMCacheUtil getInstance() {
		if (cacheUtil == null) {
			cacheUtil = new ITOMCacheUtil();
		}
		return cacheUtil;
	}

	private Map<Object, Object> cache(String cacheName) {
		return caches.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<Object, Object>());
	}

	public Object get(String cacheName, String key) {
		return key == null ? null : cache(cacheName).get(key);
	}

	public void putAll(String cacheName, Map entries) {
		cache(cacheName).putAll(entries);
	}

	public void remove(String cacheName, String key) {
		cache(cacheName).remove(key);
	}
}
