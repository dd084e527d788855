/*
 * Supplies Jira-specific login details to the shared authentication code: the address of the login
 * page, built from the relative base URL that SAL returns, and the name of the request parameter
 * that holds the page to return to after login.
 */
package de.priritor.atlasauth.impl.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.atlasauth.impl.ApplicationSpecificDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraApplicationSpecificDataProvider implements ApplicationSpecificDataProvider {
	
	private static final Logger logger = LoggerFactory.getLogger(JiraApplicationSpecificDataProvider.class);
	
	private final ApplicationProperties applicationProperties;

	public JiraApplicationSpecificDataProvider(@ComponentImport ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}
	
	@Override
	public String getLoginPageUrl() {
		// With UrlMode.RELATIVE the base is only the context path, so a context path of "/jira"
		// gives "/jira/login.jsp".
		String loginUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + "/login.jsp";
		if(logger.isDebugEnabled()) {
			logger.debug("Login Url is {}", loginUrl);
		}
		return loginUrl;
	}

	@Override
	public String getDestinationUrlParameterName() {
		return "os_destination";
	}

}
