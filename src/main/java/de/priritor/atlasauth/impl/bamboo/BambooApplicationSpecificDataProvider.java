/*
 * Supplies Bamboo's login page URL and the name of the request parameter that carries the
 * post-login destination. The URL is built from the relative context path and the running
 * application version.
 */
package de.priritor.atlasauth.impl.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.atlasauth.impl.ApplicationSpecificDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class BambooApplicationSpecificDataProvider implements ApplicationSpecificDataProvider {

	private static final Logger logger = LoggerFactory.getLogger(BambooApplicationSpecificDataProvider.class);
	private final ApplicationProperties applicationProperties;

	@Autowired
	public BambooApplicationSpecificDataProvider(ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	@Override
	public String getLoginPageUrl() {
		// Relative base URL, e.g. "/bamboo", so the returned login URL is a path without scheme or
		// host.
		String ctx = applicationProperties.getBaseUrl(UrlMode.RELATIVE);
		String loginUrl = null;
		// The choice rests only on the version string's prefix: "5.14" gives ctx +
		// "/userlogin!default.action", while "6.10" gives ctx + "/userlogin!doDefault.action".
		if (applicationProperties.getVersion().startsWith("5")) {
			loginUrl = ctx + "/userlogin!default.action";
		}
		else {
			loginUrl = ctx + "/userlogin!doDefault.action";
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Login Url is {}", loginUrl);
		}
		return loginUrl;
	}

	@Override
	public String getDestinationUrlParameterName() {
		return "os_destination";
	}

}
