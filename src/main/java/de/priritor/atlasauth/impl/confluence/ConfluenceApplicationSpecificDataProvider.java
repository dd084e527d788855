/*
 * Supplies Confluence-specific login details to the shared authentication code. The login page URL
 * is the relative base URL with "/login.action" appended, and a fixed query parameter name carries
 * the page to return to after login.
 */
package de.priritor.atlasauth.impl.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.atlasauth.impl.ApplicationSpecificDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class ConfluenceApplicationSpecificDataProvider implements ApplicationSpecificDataProvider {
    private final ApplicationProperties applicationProperties;
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceApplicationSpecificDataProvider.class);

    public ConfluenceApplicationSpecificDataProvider(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String getLoginPageUrl() {
        // RELATIVE mode gives the context path with no scheme or host, so a context path of
        // "/wiki" yields "/wiki/login.action", and an empty context path yields "/login.action".
        String loginUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + "/login.action";
        if (logger.isDebugEnabled()) {
            logger.debug("Login Url is {}", loginUrl);
        }
        return loginUrl;
    }

    @Override
    public String getDestinationUrlParameterName() {
        // Confluence reads the post-login target from this request parameter.
        return "os_destination";
    }
}
