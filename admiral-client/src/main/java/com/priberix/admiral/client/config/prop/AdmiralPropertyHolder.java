/*
 * Keeps the client's configuration in memory as two lists of item maps, one dynamic and one
 * static, plus a set of local Properties. It mirrors them into three named property sources that a
 * resolver answers lookups from. loadFromRemote fetches the initial configuration over HTTP,
 * splits and sorts it, swaps in the lists, rebuilds the sources and writes both lists to
 * per-application JSON-lines files under the user's home folder. loadFromLocal reads those files
 * back. insertOrUpdateValue edits dynamic items in place, then persists and rebuilds only the
 * dynamic source. Lookups through getValue see the lists only as of the last rebuild.
 */
package com.priberix.admiral.client.config.prop;

import com.alibaba.fastjson.JSON;
import com.priberix.admiral.client.AdmiralClientContext;
import com.priberix.admiral.client.net.AdmiralClientInstanceId;
import com.priberix.admiral.client.net.http.AdmiralHttpClient;
import com.priberix.admiral.client.transport.protocol.AdmiralMessageFieldName;
import com.priberix.admiral.client.utils.Action;
import com.priberix.admiral.client.utils.JsonParser;
import com.priberix.admiral.client.utils.PropertiesUtils;
import com.priberix.admiral.client.utils.RetryAction;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdmiralPropertyHolder implements PropertyHolder {

	private final static Logger LOGGER = LoggerFactory.getLogger(AdmiralPropertyHolder.class);

	/**
	 * Both persist files live directly in this folder; the static block below creates it before
	 * any instance reads or writes there.
	 */
	private static final String PERSIST_FILE_FOLDER = System.getProperty("user.home") + File.separator + ".admiral";

	/**
	 * Name built in the constructor from app name, env and zone; for example, app "shop", env "
	 * PROD " and zone "Sh" give "shop_d_prod_sh.data".
	 */
	private String dynamicPersistFile;
	private String staticPersistFile;

	/**
	 * Fixed at construction; it sets both the resolver's source order and the merge order in
	 * buildAllKeyValueMap, so the two agree.
	 */
	private volatile Boolean localPropsFirst;
	
	private static final Charset DEFAULT_CHARSET;

	static {
		// mkdir creates only the last folder level; on failure it just logs, and later reads and
		// writes of the persist files fail and are logged there.
		File dataDir = new File(PERSIST_FILE_FOLDER);
		if (!dataDir.exists()) {
			if (!dataDir.mkdir()) {
				LOGGER.error("Failed to create dir {}", dataDir.getAbsolutePath());
			}
		}
		DEFAULT_CHARSET = Charset.forName("UTF-8");
	}

	public AdmiralPropertyHolder(AdmiralClientContext context) {
		super();
		this.context = context;
		// A null setting in the context is treated as false, so local properties rank below static
		// ones by default.
		localPropsFirst = context.getLocalPropsFirst();
		
		if (localPropsFirst == null) {
			localPropsFirst = false;
		}
		dynamicPersistFile = String.format("%s_d_%s_%s.data", context.getAppName(),
				context.getAdmiralEnv().trim().toLowerCase(), context.getZone().trim().toLowerCase());		
		// Same pattern as the dynamic file with "_s_" in place of "_d_", so the two files differ
		// only in that marker.
		staticPersistFile = String.format("%s_s_%s_%s.data", context.getAppName(),
				context.getAdmiralEnv().trim().toLowerCase(), context.getZone().trim().toLowerCase());		
		
		// The sources must exist before initPropertySourcesPropertyResolver runs, because it adds
		// the three named sources to this object.
		propertySources = new AdmiralPropertySources();
		propertySourcesPropertyResolver = new AdmiralPropertySourcesPropertyResolver(propertySources);
		
		initPropertySourcesPropertyResolver();
		
	}
	
	private void initPropertySourcesPropertyResolver() {
		
		// Resulting order is dynamic, then local, then static when localPropsFirst is true;
		// otherwise dynamic, then static, then local. The replace calls later keep these names, so
		// the order survives refreshes.
		AdmiralPropertySource admiralLocalPropertySource = new AdmiralPropertySource("admiralLocalProperties", new Properties());
		propertySources.addFirst(new AdmiralPropertySource("admiralDynamicProperties", new Properties()));
		propertySources.addLast(new AdmiralPropertySource("admiralStaticProperties", new Properties()));
		
		if (localPropsFirst) {
			propertySources.addBefore("admiralStaticProperties", admiralLocalPropertySource);
		}else {
			propertySources.addAfter("admiralStaticProperties", admiralLocalPropertySource);
		}
	}
	/**
	 * Each refresh builds new Properties from the current lists, so edits to the lists reach
	 * getValue only after one of these methods runs.
	 */
	private void refreshPropertySources() {
		refreshStaticPropertySources();
		refreshDynamicPropertySources();
	}
	private void loadLocalPropertySources() {
		// Wraps the same localProps object that appendToReplace fills.
		propertySources.replace("admiralLocalProperties", new AdmiralPropertySource("admiralLocalProperties", localProps));
	}
	private void refreshStaticPropertySources() {
		propertySources.replace("admiralStaticProperties", new AdmiralPropertySource("admiralStaticProperties", buildStaticProperties()));
	}
	private void refreshDynamicPropertySources() {
		propertySources.replace("admiralDynamicProperties", new AdmiralPropertySource("admiralDynamicProperties", buildDynamicProperties()));
	}

	// 动态配置
	private volatile List<Map<String, Object>> dynamicConfigItems = new ArrayList<>();
	// 静态配置
	private volatile List<Map<String, Object>> staticConfigItems = new ArrayList<>();

	/**
	 * Filled only by appendToReplace; buildLocalProperties hands out this object itself rather
	 * than a copy.
	 */
	private Properties localProps = new Properties();
	final private AdmiralPropertySources propertySources;
	final private AdmiralPropertySourcesPropertyResolver propertySourcesPropertyResolver;

	private AdmiralClientContext context;

	@Override
	public boolean loadFromRemote() {

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Start to load properties from remote server");
		}

		// Request parameters identify the app, its encrypted auth key, this client instance and
		// its group to the server.
		Map<String, String> params = new HashMap<>();
		params.put("appName", context.getAuthPair().getAppName());
		params.put("authorizationKey", context.getAuthPair().getAuthKeyByEncryped());
		params.put("clientId", AdmiralClientInstanceId.getClientInstanceId(context.getAppName()));
		params.put("group", context.getGroup());

		try {

			String initConfigJson = AdmiralHttpClient.requestInitConfigs(null, params);

			// The same response is parsed twice, with the boolean choosing the dynamic or the
			// static items.
			List<Map<String, Object>> dynamicConfigItems = JsonParser.convertToConfigItem(initConfigJson, true,
					context.getAuthPair().getAppName());

			List<Map<String, Object>> staticConfigItems = JsonParser.convertToConfigItem(initConfigJson, false,
					context.getAuthPair().getAppName());

			// Sorting matters because processRemoteResult keeps the first item per config key, so
			// the sort order decides which range key's value wins.
			PropertiesUtils.orderByConfigKeyAndRangeKey(dynamicConfigItems);
			PropertiesUtils.orderByConfigKeyAndRangeKey(staticConfigItems);

			setDynamicConfigItems(dynamicConfigItems);
			setStaticConfigItems(staticConfigItems);
			// Lists are swapped in before the rebuild so that the new sources are built from the
			// fresh data; persisting comes last so that a failed request or parse leaves both
			// memory and files unchanged.
			refreshPropertySources();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Set the dynamic and static configuration into memory successfully"
						+ " after getting the initialized configuration.");
			}

			persist();

		} catch (Exception e) {

			// Any failure, from the HTTP call to writing the files, ends up here and yields false;
			// steps already done, such as swapping the lists, are not undone.
			LOGGER.error("Reqeuest to load initialized configuration has an error", e);
			return false;
		}

		return true;
	}

	/**
	 *
	 * 本地配置文件为持久化文件，配置包括动态和静态配置
	 */
	@Override
	public boolean loadFromLocal(String... locations) {

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Loading local files which has been stored in path : \n{}\n{}",
					dynamicPersistFile, staticPersistFile);
		}
		
		boolean hasLoadDynamicSuccessfully = false;
		boolean hasLoadStaticSuccessfully = false;
		
		// Lists are cleared in place, so a list handed in earlier through a setter is emptied too;
		// if a file cannot be read, its list stays empty while the other may still load.
		synchronized (this) {
			dynamicConfigItems.clear();
			try {
				List<String> allLines = Files.readAllLines(FileSystems.getDefault().getPath(PERSIST_FILE_FOLDER, dynamicPersistFile), DEFAULT_CHARSET);
				for (String jsonLine : allLines) {
					// Each line must hold one JSON object, which is the format
					// persistConfigsToLocalCache writes.
					dynamicConfigItems.add(JSON.parseObject(jsonLine));
				}
				hasLoadDynamicSuccessfully = true;
			} catch (Exception e) {
				LOGGER.error("Can not load local file " + dynamicPersistFile, e);
			}

			staticConfigItems.clear();
			try {
				List<String> allLines = Files.readAllLines(FileSystems.getDefault().getPath(PERSIST_FILE_FOLDER, staticPersistFile), DEFAULT_CHARSET);
				for (String jsonLine : allLines) {
					staticConfigItems.add(JSON.parseObject(jsonLine));
				}
				hasLoadStaticSuccessfully = true;
			} catch (Exception e) {
				LOGGER.error("Can not load local files: " + staticPersistFile, e);
			}
			
			// Sources are rebuilt even after partial failure, and true is returned only if both
			// files loaded.
			refreshPropertySources();	
			
			return hasLoadDynamicSuccessfully && hasLoadStaticSuccessfully;
		}
	}

	/**
	 * 配置包括动态和静态配置
	 */
	@Deprecated
	private boolean loadFromRemoteStorage() {

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("########## 无法连接admiral-server，本地配置文件丢失，从远程COS下载配置");
		}

		boolean isSuccess = false;
		// 填写期望下载的本地路径和服务器文件路径
		Map<String, String> map = new HashMap<>();
		map.put(staticPersistFile, PERSIST_FILE_FOLDER + File.separator + staticPersistFile);
		map.put(dynamicPersistFile, PERSIST_FILE_FOLDER + File.separator + dynamicPersistFile);
		COSManager cosManager = null;
		try {
			cosManager = COSManager.getInstanceByEnv(context.getAdmiralEnv());
			isSuccess = cosManager.download(map);

		} catch (Exception e) {
			LOGGER.error("远程COS下载配置失败", e);
		}
		if (!isSuccess) {
			LOGGER.error("########## 无法连接admiral-server，本地配置文件丢失，从远程COS下载配置，下载失败，无法获取配置");
		} else {
			LOGGER.info("########## 无法连接admiral-server，本地配置文件丢失，从远程COS下载配置，下载成功");
		}
		return isSuccess;
	}


	@Override
	public void setDynamicConfigItems(List<Map<String, Object>> dynamicConfigItems) {
		// Stores the caller's list itself, so later sorting, adding and clearing here also change
		// that list.
		this.dynamicConfigItems = dynamicConfigItems;
	}

	public List<Map<String, Object>> getDynamicConfigItems() {
		return dynamicConfigItems;
	}

	/**
	 * Sorts in place under the instance lock, then returns the range key of the first item with
	 * this key that is not flagged unusable, or null if there is none. A missing unusable field
	 * reads as "null", and Boolean.valueOf turns that into false, so such items count as usable.
	 */
	public synchronized String getDynamicConfigItemRangeKey(String configKey){
			
			PropertiesUtils.orderByConfigKeyAndRangeKey(dynamicConfigItems);
			
			for(Map<String, Object> configItem : dynamicConfigItems) {
				String dynamicConfigKey = String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_KEY.getValue()));
				String unusableStr = String.valueOf(configItem.get(AdmiralMessageFieldName.UNUSABLE.getValue()));
				Boolean unusable = Boolean.valueOf(unusableStr);
				
				if(dynamicConfigKey.equals(configKey) && !unusable) {
					return String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue()));
				}
			}
			
			return null;
	}

	@Override
	public void setStaticConfigItems(List<Map<String, Object>> staticConfigItems) {
		this.staticConfigItems = staticConfigItems;
	}

	// 可以直接委托给AdmiralPropertySourcesPropertyResolver
	@Override
	public String getValue(String key) {
		
		return propertySourcesPropertyResolver.getProperty(key);
	}

	@Override
	public Map<String, String> buildKeyValueMap() {

		Map<String, String> result = new HashMap<>();

		// In the result the dynamic value of a key wins over the static value, because
		// processRemoteResult never overwrites a key already present.
		processRemoteResult(dynamicConfigItems, result, false);
		processRemoteResult(staticConfigItems, result, true);

		return result;
	}

	@Override
	public Map<String, String> buildAllKeyValueMap() {

		Map<String, String> result = new HashMap<>();

		processRemoteResult(dynamicConfigItems, result, false);
		
		// The earlier merge wins. With the flag set, a key found in both local and static takes
		// the local value; without it, it takes the static value. A dynamic value always wins over
		// both.
		if (localPropsFirst) {
			processLocalResult(result);
			processRemoteResult(staticConfigItems, result, true);

		}else {
			
			processRemoteResult(staticConfigItems, result, true);
			processLocalResult(result);
		}
		
		return result;
	}

	private void processLocalResult(Map<String, String> result) {

		// propertyNames also lists keys from any defaults chain; those present in the result are
		// skipped, so local values never overwrite.
		Enumeration<?> propertyNames = localProps.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String key = (String) propertyNames.nextElement();
			if (result.containsKey(key)) {
				continue;
			}
			result.put(key, localProps.getProperty(key));
		}
	}

	private void processRemoteResult(List<Map<String, Object>> configItems, Map<String, String> result,
			Boolean isStatic) {

		for (Map<String, Object> configItem : configItems) {

			String configKey = String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_KEY.getValue()));

			// The first occurrence wins, so in a list sorted by key and range key only the first
			// range key's value of each key is kept.
			if (result.containsKey(configKey)) {
				continue;
			}

			// A missing value is stored as the string "null" by String.valueOf, not as an absent
			// entry.
			result.put(configKey,
					String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_VALUE.getValue())));
		}
	}

	@Override
	public Map<String, String> buildKeyValueMap(List<Object> keys) {

		Map<String, String> result = new HashMap<>();

		for (Object key : keys) {
			String keyStr = String.valueOf(key);
			// Goes through the resolver, so each value follows the source order set at
			// construction and reflects the last refresh, not the raw lists.
			result.put(keyStr, getValue(keyStr));
		}

		return result;
	}

	@Override
	public List<Map<String, String>> buildQueryResult() {

		List<Map<String, String>> result = new ArrayList<>();

		// Dynamic items are listed before static ones, with every item kept, including duplicate
		// keys with different range keys.
		for (Map<String, Object> configItem : dynamicConfigItems) {
			result.add(populateQueryResultMapWithConfigType(configItem));
		}

		for (Map<String, Object> configItem : staticConfigItems) {
			result.add(populateQueryResultMapWithConfigType(configItem));
		}

		return result;
	}

	@Override
	public List<Map<String, String>> buildQueryResult(List<Object> keys, String configRangeKey) {

		List<Map<String, String>> result = new ArrayList<>();

		// A null key list gives an empty result; only dynamic items are searched.
		if (keys == null) {
			return result;
		}

		for (Object key : keys) {

			for (Map<String, Object> configItem : dynamicConfigItems) {

				String configKey = String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_KEY.getValue()));
				String sourceConfigRangeKey = String.valueOf(
						configItem.get(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue()));

				// Matches on key, which must be a String to equal the config key, and keeps items
				// for which PropertiesUtils.compareTo of the item's range key against the
				// requested one is zero or more.
				if (key.equals(configKey)) {
					if (PropertiesUtils.compareTo(sourceConfigRangeKey, configRangeKey) >= 0) {
						result.add(populateQueryResultMapWithConfigType(configItem));
					}
				}
			}

		}

		return result;

	}

	/**
	 * Each listed field becomes a String; absent fields appear as "null" rather than being left
	 * out.
	 */
	private Map<String, String> populateQueryResultMapWithConfigType(Map<String, Object> configItem) {

		Map<String, String> entryWithEveryKey = new HashMap<>();

		entryWithEveryKey.put(AdmiralMessageFieldName.CONFIG_KEY.getValue(),
				String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_KEY.getValue())));

		entryWithEveryKey.put(AdmiralMessageFieldName.CONFIG_VALUE.getValue(),
				String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_VALUE.getValue())));
		entryWithEveryKey.put(AdmiralMessageFieldName.VERSION.getValue(),
				String.valueOf(configItem.get(AdmiralMessageFieldName.VERSION.getValue())));
		entryWithEveryKey.put(AdmiralMessageFieldName.CONFIG_TYPE.getValue(),
				String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_TYPE.getValue())));
		entryWithEveryKey.put(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue(),
				String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue())));
		return entryWithEveryKey;
	}

	@Override
	public void setValue(String key, String value, String version) {
	}

	@Override
	public void insertOrUpdateValue(String key, String value, String version, String configRangeKey,
			String confType, boolean unusable) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Set the key {} with value {} and version {} to properties holder", key, value, version);
		}

		synchronized (this) {
			// Every dynamic item must carry a config key and range key here, since equals is
			// called on what get returns; only the first item matching both is updated.
			boolean isANewDynamicItem = true;

			for (Map<String, Object> configItem : dynamicConfigItems) {
				if (configItem.get(AdmiralMessageFieldName.CONFIG_KEY.getValue()).equals(key)
						&& configItem.get(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue())
								.equals(configRangeKey)) {

					configItem.put(AdmiralMessageFieldName.CONFIG_VALUE.getValue(), value);
					configItem.put(AdmiralMessageFieldName.VERSION.getValue(), version);
					configItem.put(AdmiralMessageFieldName.UNUSABLE.getValue(), unusable);

					isANewDynamicItem = false;
					break;
				}
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("The key {} is not exist in dynamic config items, we will put it into the dynamic"
						+ " config items so that the server will view it.", key);
			}

			// A new item is appended with STATIC set to false and then re-sorted, so the
			// first-wins lookups keep a consistent order.
			if (isANewDynamicItem) {
				Map<String, Object> configItem = new HashMap<>();
				configItem.put(AdmiralMessageFieldName.APP_NAME.getValue(), context.getAppName());
				configItem.put(AdmiralMessageFieldName.CONFIG_KEY.getValue(), key);
				configItem.put(AdmiralMessageFieldName.CONFIG_TYPE.getValue(), confType);
				configItem.put(AdmiralMessageFieldName.CONFIG_VALUE.getValue(), value);
				configItem.put(AdmiralMessageFieldName.VERSION.getValue(), version);
				configItem.put(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue(), configRangeKey);
				configItem.put(AdmiralMessageFieldName.STATIC.getValue(), false);
				configItem.put(AdmiralMessageFieldName.UNUSABLE.getValue(), unusable);
				dynamicConfigItems.add(configItem);
				PropertiesUtils.orderByConfigKeyAndRangeKey(dynamicConfigItems);
			}

			// Files are written before the source rebuild; a rebuild failure is only logged,
			// leaving getValue on the previous values while memory and files hold the new ones.
			persist();

			try {
				refreshDynamicPropertySources();
			}catch (Exception e) {
				LOGGER.warn("update admiralDynamicPropertySource with the newest values has an error", e);
			}
		}
	}

	private Path persistConfigsToLocalCache(List<Map<String, Object>> configs, String persistFileName) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Start to persist the configs to temp file {}.", persistFileName);
		}

		// A null list writes nothing and returns null; otherwise one JSON object per line, and the
		// file is truncated if present, created if not. Any write error is logged and also returns
		// null.
		if (configs != null) {
			try {
				List<String> lines = new ArrayList<>();
				for (Map<String, Object> configItems : configs) {
					lines.add(JSON.toJSONString(configItems));
				}
				Path filePath = FileSystems.getDefault().getPath(PERSIST_FILE_FOLDER,
						persistFileName);
				if (Files.exists(filePath)) {
					Files.write(filePath,lines, DEFAULT_CHARSET, StandardOpenOption.TRUNCATE_EXISTING);
				}else {
					Files.write(filePath,lines, DEFAULT_CHARSET, StandardOpenOption.CREATE_NEW);
				}
				return filePath;
			} catch (Exception e) {
				LOGGER.error("Can not find or can not be create local file : " + persistFileName, e);
			}
		}
		return null;
	}

	/**
	 * 获取所有动态配置的具体版本
	 * 
	 */
	@Override
	public Map<String, Map<String, String>> getDynamicVersion() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Return the dynamic configs version which is in the client memory");
		}

		Map<String, Map<String, String>> configVersion = new HashMap<>();
		// Result maps range key to config key to version, skipping items flagged with ignore-send
		// or unusable; missing flags read as false. For example, items {a, r1, version 3} and {b,
		// r1, unusable true} give {r1: {a: "3"}}.
		if (dynamicConfigItems != null) {
			for (Map<String, Object> configItem : dynamicConfigItems) {

				String configRangeKey = String.valueOf(
						configItem.get(AdmiralMessageFieldName.CONFIG_RANGE_KEY.getValue()));
				
				String flagStr = String.valueOf(configItem.get(AdmiralMessageFieldName.IGNORE_SEND_VERSION.getValue()));
				Boolean notSend = Boolean.valueOf(flagStr);

				String deletedFlagStr = String.valueOf(configItem.get(AdmiralMessageFieldName.UNUSABLE.getValue()));
				Boolean deleteFlag = Boolean.valueOf(deletedFlagStr);
				
				if (!notSend && !deleteFlag) {
					if (configVersion.get(configRangeKey) == null) {
						configVersion.put(configRangeKey, new HashMap<String, String>());
					}
					configVersion.get(configRangeKey).put(
							String.valueOf(configItem.get(AdmiralMessageFieldName.CONFIG_KEY.getValue())),
							String.valueOf(configItem.get(AdmiralMessageFieldName.VERSION.getValue())));
				}
			}
		}
		return configVersion;
	}

	@Override
	public void persist() {
		// Both files are written from the current lists without holding the instance lock
		// themselves; callers inside this class do so from within synchronized blocks or after
		// swapping the lists.
		persistConfigsToLocalCache(dynamicConfigItems, dynamicPersistFile);
		persistConfigsToLocalCache(staticConfigItems, staticPersistFile);	
	}

	class RemoteBackupThread implements Runnable {

		/**
		 * These paths are used only in the start log; the upload map is rebuilt from the file
		 * names.
		 */
		private Path dynmPath;
		private Path staPath;

		public RemoteBackupThread(Path staPath, Path dynmPath) {
			this.dynmPath = dynmPath;
			this.staPath = staPath;
		}

		@Override
		public void run() {
			LOGGER.info("Synchronize configurations to remote storage (COS)\nstatic path:{},"
					+ " \ndynamic path:{}", staPath.toString(), dynmPath.toString());
			
			// Maps each persist file name to its full local path under the persist folder.
			Map<String, String> map = new HashMap<>();
			map.put(staticPersistFile, PERSIST_FILE_FOLDER + File.separator + staticPersistFile);
			map.put(dynamicPersistFile, PERSIST_FILE_FOLDER + File.separator + dynamicPersistFile);

			
			new RetryAction(6, new Action() {

				// These fields live in the anonymous action, so they persist across repeated calls
				// of action; once isSuccess is true it stays true.
				int code = 0;
				boolean isSuccess = false;
				COSManager cosManager = null;

				@Override
				public boolean action() {
					try {
						cosManager = COSManager.getInstanceByEnv(context.getAdmiralEnv());
						code = cosManager.upload(map);
						// A code of 200 or -128 counts as success; any other code, or an
						// exception, makes action return false to RetryAction.
						if (code == 200) {
							isSuccess = true;
							LOGGER.info("Synchronizing the caching of configs into COS successfully.");
						} else if (code == -128) {
							isSuccess = true;
							LOGGER.info(" The Max Size Is 128M for synchronizing the caching of configs into COS ");
						}

					} catch (Exception e) {
						LOGGER.error("配置上传远程cos失败", e);
					}
					return isSuccess;
				}
			}, 10L, TimeUnit.MINUTES).doRetry();
		}
	}

	@Override
	public boolean isSupportRemoteLoad() {
		return true;
	}

	@Override
	public void appendToReplace(Map prop) {
		// Later maps overwrite earlier values for the same keys; the local source is then rebuilt
		// so lookups see them.
		localProps.putAll(prop);
		loadLocalPropertySources();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("##### Loading All Local Properties : \n{}", JSON.toJSONString(localProps, true));
		}
	}

	@Override
	public Properties buildProperties() {
		Properties properties = new Properties();
		// Same merge and precedence as buildAllKeyValueMap.
		properties.putAll(buildAllKeyValueMap());
		return properties;
	}

	@Override
	public Properties buildLocalProperties() {
		return localProps;
	}

	@Override
	public Properties buildDynamicProperties() {
		Properties properties = new Properties();
		Map<String, String> result = new HashMap<>();
		// Holds one value per key, the first in sort order, matching what getValue reads from the
		// dynamic source.
		processRemoteResult(dynamicConfigItems, result, false);
		properties.putAll(result);
		return properties;
	}

	@Override
	public Properties buildStaticProperties() {
		Properties properties = new Properties();
		Map<String, String> result = new HashMap<>();
		processRemoteResult(staticConfigItems, result, true);
		properties.putAll(result);
		return properties;
	}

	@Override
	public void clear() {
		// Lists are emptied in place but the sources are not rebuilt, so getValue keeps returning
		// the old values until a refresh.
		if (dynamicConfigItems != null) {
			dynamicConfigItems.clear();
		}
		if (staticConfigItems != null) {
			staticConfigItems.clear();
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Clear properties in the memory successfully");
		}

	}
}
