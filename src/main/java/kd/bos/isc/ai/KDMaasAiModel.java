/*
 * Streams a chat completion from a KDMaas endpoint and publishes results through AiUtil under a
 * control id. Each chat first gets an API key and report session id, either from an encrypted
 * distributed-cache entry or by registering an app with SeedService using the license's product
 * data. It then posts the request with a bearer key and reads server-sent events, publishing a
 * partial result per chunk and a final one with elapsed time. Any failure reaches the caller as an
 * IscBizException.
 */
package kd.bos.isc.ai;

import com.kingdee.seed.dto.AppInfo;
import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;
import com.kingdee.seed.service.SeedService;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.except.IscBizException;
import kd.bos.isc.util.misc.Cipher;
import kd.bos.isc.util.misc.HttpConnectionDecorator;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.isc.util.script.Script;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class KDMaasAiModel extends AiModel {
	private final String model;
	private final String agentCode;
	/**
	 * Set by getApiKey on every chat, before buildHeaders reads it.
	 */
	private String apiKey;
	/**
	 * initApiKey replaces this for test tenants, and the change stays on the instance.
	 */
	private String url;
	/**
	 * Shared map that getApiKey writes the session header into; buildHeaders copies it before
	 * adding its own headers.
	 */
	private final Map<String, String> extHeaders;

	public KDMaasAiModel(String model, Map<String, String> extHeaders, String agentCode, String url) {
		this.model = model;
		this.extHeaders = extHeaders;
		this.url = url + "/v1/chat/completions";
		this.agentCode = agentCode;
	}

	/**
	 * For test tenants the endpoint and product identifiers are fixed and no agent code is set;
	 * otherwise they come from the license product info. A failure to get the key becomes an
	 * IscBizException with a localized message.
	 */
	private void initApiKey(String agentCode, String ctrlId) {
		Map<String, String> productMap = LicenseServiceHelper.getProductInfo();
		log.info("KDMaasAiModel, LicenseServiceHelper.getProductInfo(): " + Json.toString(productMap));
		ProductInfo productInfo = new ProductInfo();

		if (isTestEnv()) {
			this.url = "https://ai.vendor.example/proxyxh/v1/chat/completions";
			productInfo.setCode("<TEST_PRODUCT_CODE>");
			productInfo.setInstanceCode("<TEST_INSTANCE_CODE>");
			productInfo.setSwCode("<TEST_SOFTWARE_CODE>");
		} else {
			productInfo.setCode(productMap.get("productNo"));
			productInfo.setInstanceCode(productMap.get("prodInstCode"));
			productInfo.setSwCode(productMap.get("softwareCode"));
			productInfo.setAgentCode(agentCode);
		}

		try {
			this.getApiKey(productInfo, ctrlId);
		} catch (Exception cause) {
			String tips = ResManager.loadKDString("初始化KDMaas服务获取apiKey失败，请检查第三方大模型流量包许可分组，seed.maas.content参数是否配置。",
					"KDMaasAiModel_0", "bos-isc-service", new Object[0]);
			IscBizException exp = new IscBizException(tips);
			cause.setStackTrace(new StackTraceElement[0]);
			throw exp;
		}
	}

	private void getApiKey(ProductInfo productInfo, String ctrlId) throws Exception {
		// Cached per ctrlId with an expiry of 3600, so repeated chats on one control skip
		// createApp; the encrypted JSON keeps apiKey and sessionId together so both are restored
		// at once.
		String cacheKey = "kdmaas_apikey_" + ctrlId;
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("iscb.ai_kdmaas");
		String cached = (String) cache.get(cacheKey);
		if (!StringUtil.isEmpty(cached)) {
			Map<String, Object> value = (Map<String, Object>) Json.toObject(Cipher.decrypt(cached));
			this.apiKey = (String) value.get("apiKey");
			extHeaders.put("x-report-sessionid", (String) value.get("sessionId"));
		} else {
			SeedService seedService = new SeedService();
			SeedResponseDto seedResponseDto = seedService.createApp(productInfo);
			log(seedResponseDto);
			this.apiKey = seedResponseDto.getData().getSecret();
			String sessionId = seedService.getSessionId();
			extHeaders.put("x-report-sessionid", sessionId);
			Map<String, Object> value = new LinkedHashMap<>(2);
			value.put("apiKey", apiKey);
			value.put("sessionId", sessionId);
			cache.put(cacheKey, Cipher.encrypt(Json.toString(value)), 3600);
		}
	}

	/**
	 * Uses dashes when the response has no data and shows only the secret's first six characters
	 * followed by "***".
	 */
	private void log(SeedResponseDto seedResponseDto) {
		String secret = "---------";
		String agentCode = "---------";
		String sn = "---------";
		String appId = "---------";
		AppInfo data = seedResponseDto.getData();
		if (data != null) {
			secret = data.getSecret();
			agentCode = data.getAgentCode();
			sn = data.getSn();
			appId = data.getAppId();
		}
		String description = seedResponseDto.getDescription();
		String descriptionCn = seedResponseDto.getDescription_cn();
		int errcode = seedResponseDto.getErrcode();
		log.info("SeedService.createApp response: errcode={}, description={}, descriptionCn={}, appId={}, agentCode={}, sn={}, secret={}",
				errcode, description, descriptionCn, appId,
				agentCode, sn,
				secret != null ? secret.substring(0, Math.min(6, secret.length())) + "***" : "null");
	}

	private boolean isTestEnv() {
		String tenantId = RequestContext.get().getTenantId();
		return "tenant_deviai_dev".equals(tenantId) || "tenant_deviai_test".equals(tenantId);
	}

	/**
	 * Wraps any exception, IOException included, into an IscBizException with a localized hint
	 * about the x-trace-id response header, keeping the original as cause.
	 */
	@Override
	public void doChat(String ctrlId, List<String> prompts, List<Map<String, Object>> messages, List<Map<String, Object>> tools) throws IOException {
		try {
			innerDoChat(ctrlId, prompts, messages, tools);
		} catch (Exception cause) {
			String tips = ResManager.loadKDString("调用KDMaas服务失败，请使用返回header中的x-trace-id值查询更多详细信息。",
					"KDMaasAiModel_1", "bos-isc-service", new Object[0]);
			throw new IscBizException(tips, cause);
		}
	}

	private void innerDoChat(String ctrlId, List<String> prompts, List<Map<String, Object>> messages, List<Map<String, Object>> tools) throws IOException {
		Map<String, Object> data = DeepseekAiUtil.prepareData(model, prompts, messages, tools);

		// Must run before buildHeaders, which reads the apiKey and session header stored here.
		this.initApiKey(agentCode, ctrlId);
		NetUtil.ConnectionDecorator headers = buildHeaders(ctrlId);
		long start = System.currentTimeMillis();
		String body = Json.toString(data, true);
		try (BufferedReader reader = new BufferedReader(
				NetUtil.httpAccess(url, body, "utf-8", headers, "POST", 600000))) {
			String line;
			Map<String, Object> response = new LinkedHashMap<>();
			// Server-sent events: each payload line starts with "data: ", the stream ends with "[DONE]".
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("data: ")) continue;
				String text = line.substring("data: ".length()).trim();
				if ("[DONE]".equals(text)) break;
				Map<String, Object> chunk = (Map<String, Object>) Script.parseJson(text);
				DeepseekAiUtil.merge(chunk, response);

				// Each chunk is merged into the running response and the result so far is
				// published with false; only the call after the loop publishes with true and adds
				// "elapsed".
				AiUtil.put(ctrlId, DeepseekAiUtil.parseResult(response), false);
			}
			Map<String, Object> result = DeepseekAiUtil.parseResult(response);
			result.put("elapsed", (System.currentTimeMillis() - start) + "ms.");
			AiUtil.put(ctrlId, result, true);
		}
	}

	/**
	 * Extra headers go in first, so the Authorization, Content-Type and Accept values set here
	 * replace any with the same names.
	 */
	private NetUtil.ConnectionDecorator buildHeaders(String ctrlId) {
		Map<String, Object> headers = new LinkedHashMap<>();
		if (extHeaders != null) {
			headers.putAll(extHeaders);
		}
		headers.put("Authorization", "Bearer " + apiKey);
		headers.put("Content-Type", "application/json; charset=UTF-8");
		headers.put("Accept", "text/event-stream");
		return new HttpConnectionDecorator(new LinkedHashMap<>(), headers);
	}

	private static final Log log = LogFactory.getLog(KDMaasAiModel.class);

	@Override
	public String getName() {
		return "kdmaas";
	}
}
