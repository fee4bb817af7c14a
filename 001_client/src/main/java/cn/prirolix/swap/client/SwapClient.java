/*
 * Sends a signed request to replace a compiled class or an XML resource on a named host. Both
 * public methods read the local file, Base64-encode it into Params with a resource type, and pass
 * it to sendRequest, which serializes Params to JSON, RSA-signs that text and posts content plus
 * signature, returning the decoded ApiResult.
 */
package cn.prirolix.swap.client;

import cn.prirolix.swap.core.ApiResult;
import cn.prirolix.swap.core.Params;
import cn.prirolix.swap.core.Payload;
import cn.prirolix.swap.core.ResourceTypeEnum;
import cn.prirolix.swap.core.RsaSignatureUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Static-only holder; the private constructor blocks instantiation.
 */
public final class SwapClient {
	private SwapClient() {
	}

	public static ApiResult retransformClass(String requestUrl, String hostName, String hostAddress, String className, File classFile, byte[] privateKeyBytes) throws Exception {
		Params params = new Params();
		params.setHostName(hostName);
		params.setHostAddress(hostAddress);
		params.setResourceType(ResourceTypeEnum.CLASS.getName());
		params.setClassName(className);
		// Base64 lets raw bytecode travel as a JSON string; a missing file throws here before any
		// request is sent, and try-with-resources closes the stream even if reading fails.
		try (FileInputStream classIn = new FileInputStream(classFile)) {
			byte[] bytes = StreamUtils.copyToByteArray(classIn);
			String byteCodeBase64 = Base64.getEncoder().encodeToString(bytes);
			params.setByteCode(byteCodeBase64);
		}
		return sendRequest(requestUrl, params, privateKeyBytes);
	}

	public static ApiResult retransformXml(String requestUrl, String hostName, String hostAddress, String namespace, String classpathXmlFilename, File xmlFile, byte[] privateKeyBytes) throws Exception {
		Params params = new Params();
		params.setHostName(hostName);
		params.setHostAddress(hostAddress);
		params.setResourceType(ResourceTypeEnum.XML.getName());
		params.setNamespace(namespace);
		// The XML path adds a namespace and a classpath filename, which are separate from the
		// local file read below.
		params.setXmlFilename(classpathXmlFilename);
		try (FileInputStream xmlIn = new FileInputStream(xmlFile)) {
			byte[] bytes = StreamUtils.copyToByteArray(xmlIn);
			String xmlBase64 = Base64.getEncoder().encodeToString(bytes);
			params.setXmlContent(xmlBase64);
		}
		return sendRequest(requestUrl, params, privateKeyBytes);
	}

	/**
	 * Serializes the params to JSON, signs them with the private key and posts the signed payload as JSON.
	 */
	private static ApiResult sendRequest(String requestUrl, Params params, byte[] privateKeyBytes) throws Exception{
		ObjectMapper objectMapper = new ObjectMapper();
		String content = objectMapper.writeValueAsString(params);
		// The signed string is embedded unchanged in the payload, so the receiver can check the
		// exact text it got before parsing it.
		String signature = RsaSignatureUtils.sign(content, privateKeyBytes);
		Payload payload = new Payload();
		payload.setContent(content);
		payload.setSignature(signature);
		String requestBody = objectMapper.writeValueAsString(payload);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<String> request = new HttpEntity<>(requestBody, headers);
		// Like the ObjectMapper above, the RestTemplate is created per call, so requests share no
		// state.
		RestTemplate restTemplate = new RestTemplate();
		return restTemplate.postForObject(requestUrl, request, ApiResult.class);
	}
}
