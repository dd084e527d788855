/*
 * Builds the plug-in's authentication, directory and remote-directory services for one of three
 * applications out of the host's services, then drives a single request through them from the
 * command line. wire picks the application's classes and chains them: the remote adapter goes into
 * the directory adapter, and the directory adapter goes into the PrincipalProviderImpl that the
 * authentication service uses. request turns a path with an optional query into a mock GET request
 * under the host's relative base URL. main wires the services and builds the request. It then
 * calls the URL checks, injectAuthentication, the logged-in lookup, the redirect and logout in
 * that order, so the second logged-in line shows the state after logout.
 */
package de.priritor.atlasauth.example;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.api.AuthenticationService;
import de.priritor.atlasauth.impl.ApplicationSpecificDataProvider;
import de.priritor.atlasauth.impl.AuthenticatorHook;
import de.priritor.atlasauth.impl.DirectoryAdapter;
import de.priritor.atlasauth.impl.DirectoryAdapterImpl;
import de.priritor.atlasauth.impl.PrincipalProvider;
import de.priritor.atlasauth.impl.PrincipalProviderImpl;
import de.priritor.atlasauth.impl.RemoteDirectoryAdapter;
import de.priritor.atlasauth.impl.bamboo.BambooApplicationSpecificDataProvider;
import de.priritor.atlasauth.impl.bamboo.BambooAuthenticationServiceImpl;
import de.priritor.atlasauth.impl.bamboo.BambooAuthenticatorHook;
import de.priritor.atlasauth.impl.bamboo.BambooDirectoryAdapter;
import de.priritor.atlasauth.impl.bamboo.BambooRemoteDirectoryAdapter;
import de.priritor.atlasauth.impl.confluence.ConfluenceApplicationSpecificDataProvider;
import de.priritor.atlasauth.impl.confluence.ConfluenceAuthenticationServiceImpl;
import de.priritor.atlasauth.impl.confluence.ConfluenceAuthenticatorHook;
import de.priritor.atlasauth.impl.confluence.ConfluenceRemoteDirectoryAdapter;
import de.priritor.atlasauth.impl.jira.JiraApplicationSpecificDataProvider;
import de.priritor.atlasauth.impl.jira.JiraAuthenticationServiceImpl;
import de.priritor.atlasauth.impl.jira.JiraAuthenticatorHook;
import de.priritor.atlasauth.impl.jira.JiraDirectoryAdapter;
import de.priritor.atlasauth.impl.jira.JiraRemoteDirectoryAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserAdapterImpl;

import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.host.StandInHost;

/**
 * Does the host's part for one application: creates the plug-in's classes over the stand-in host, as the
 * plug-in's container would, and runs one request through them.
 */
public final class Example {

    /**
     * The first three arguments are required and the rest are positional, so a destination can
     * only be given after a request path, and servicedesk only after a destination.
     */
    private static final String USAGE =
            "usage: <jira|confluence|bamboo> <host file> <username> [<request path> [<destination> [servicedesk]]]";

    /** The plug-in's services that the host reaches */
    public record Plugin(AuthenticationService authenticationService, DirectoryAdapter directoryAdapter,
                         RemoteDirectoryAdapter remoteDirectoryAdapter) {
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Example() {
    }

    /** Creates the plug-in's classes for the application over the host, as the plug-in's container would */
    public static Plugin wire(String application, StandInHost host) throws ReflectiveOperationException {
        // Every branch passes these properties to both its data provider and its service.
        ApplicationProperties properties = host.applicationProperties();
        TransactionTemplate transactionTemplate = host.transactionTemplate();
        RemoteDirectoryAdapter remoteDirectoryAdapter;
        DirectoryAdapter directoryAdapter;
        AuthenticationService authenticationService;
        // The match is exact and case-sensitive, so "Jira" reaches the default branch; a null
        // application throws NullPointerException from the String switch itself.
        switch (application) {
            case "jira": {
                // The remote adapter is built first because the directory adapter wraps it, and
                // the directory adapter in turn backs the principal provider below.
                remoteDirectoryAdapter = new JiraRemoteDirectoryAdapter(host.directoryInstanceLoader(),
                        host.crowdService(), host.loginService());
                // Only this wiring gives the directory adapter the event publisher, and
                // DirectoryTest expects a BeforeUserAuthenticate event from findUser for Jira
                // alone.
                directoryAdapter = new JiraDirectoryAdapter(remoteDirectoryAdapter, transactionTemplate,
                        host.directoryManager(), host.crowdDirectoryService(), host.eventPublisher());
                AuthenticatorHook hook = new JiraAuthenticatorHook(transactionTemplate, host.eventPublisher(),
                        host.userManager(), host.loginService());
                authenticationService = new JiraAuthenticationServiceImpl(hook,
                        new JiraApplicationSpecificDataProvider(properties), new PrincipalProviderImpl(directoryAdapter),
                        properties);
                break;
            }
            case "confluence": {
                remoteDirectoryAdapter = new ConfluenceRemoteDirectoryAdapter(host.directoryInstanceLoader(),
                        host.crowdService(), host.loginManager());
                // Confluence has no adapter of its own and uses the common DirectoryAdapterImpl.
                directoryAdapter = new DirectoryAdapterImpl(remoteDirectoryAdapter, transactionTemplate,
                        host.directoryManager(), host.crowdDirectoryService());
                AuthenticatorHook hook = new ConfluenceAuthenticatorHook(transactionTemplate, host.loginManager(),
                        host.userAccessor(), host.crowdService(), host.directoryManager());
                authenticationService = new ConfluenceAuthenticationServiceImpl(hook,
                        new ConfluenceApplicationSpecificDataProvider(properties),
                        new PrincipalProviderImpl(directoryAdapter), properties);
                break;
            }
            case "bamboo": {
                remoteDirectoryAdapter = new BambooRemoteDirectoryAdapter(host.directoryInstanceLoader(),
                        host.crowdService());
                directoryAdapter = new BambooDirectoryAdapter(remoteDirectoryAdapter, transactionTemplate,
                        host.directoryManager(), host.crowdDirectoryService());
                // The Bamboo hook gets an AtlasUserAdapterImpl over the same directory manager,
                // and that adapter finds users by name only.
                AuthenticatorHook hook = new BambooAuthenticatorHook(host.bambooUserManager(),
                        new AtlasUserAdapterImpl(host.directoryManager()));
                // The constructor is protected: the container reaches it by reflection
                Constructor<BambooAuthenticationServiceImpl> constructor = BambooAuthenticationServiceImpl.class
                        .getDeclaredConstructor(AuthenticatorHook.class, ApplicationSpecificDataProvider.class,
                                PrincipalProvider.class, ApplicationProperties.class);
                // Without this, newInstance throws IllegalAccessException. Any exception from the
                // constructor comes out wrapped in InvocationTargetException, which is covered by
                // the declared ReflectiveOperationException.
                constructor.setAccessible(true);
                authenticationService = constructor.newInstance(hook,
                        new BambooApplicationSpecificDataProvider(properties), new PrincipalProviderImpl(directoryAdapter),
                        properties);
                break;
            }
            default:
                // Nothing is built for an unknown name, so no half-wired Plugin escapes.
                throw new IllegalArgumentException("Unknown application " + application);
        }
        // All three services are returned so that tests can call the directory and remote adapters
        // directly, not just the authentication service.
        return new Plugin(authenticationService, directoryAdapter, remoteDirectoryAdapter);
    }

    /** A request to the host: the context path from its base URL, the servlet path the rest, the query's parameters */
    public static MockHttpServletRequest request(StandInHost host, String path) {
        // The request URI, the context path and the servlet path all build on this value. If it is
        // "/app", the path "/login.jsp" gives the URI "/app/login.jsp".
        String contextPath = host.applicationProperties().getBaseUrl(UrlMode.RELATIVE);
        // The limit of 2 splits only at the first '?', so "/a?x=1?y" gives the path "/a" and the
        // query "x=1?y".
        String[] pathAndQuery = path.split("\\?", 2);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", contextPath + pathAndQuery[0]);
        request.setContextPath(contextPath);
        // The whole path part becomes the servlet path, so the request carries no path info.
        request.setServletPath(pathAndQuery[0]);
        if (pathAndQuery.length > 1) {
            request.setQueryString(pathAndQuery[1]);
            // With limit 2, a value may contain '=', and a pair without '=' gets an empty value.
            // For example, "a=1&b&c=x%3Dy" gives a="1", b="" and c="x=y". URLDecoder also turns
            // '+' into a space.
            for (String parameter : pathAndQuery[1].split("&")) {
                String[] nameAndValue = parameter.split("=", 2);
                request.addParameter(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return request;
    }

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments, main prints the usage and exits with status 2 before
        // anything is loaded.
        if (args.length < 3) {
            System.err.println(USAGE);
            System.exit(2);
        }
        StandInHost host = StandInHost.load(Paths.get(args[1]));
        AuthenticationService service = wire(args[0], host).authenticationService();
        // Without a fourth argument, the request goes to the root path "/".
        MockHttpServletRequest request = request(host, args.length > 3 ? args[3] : "/");
        MockHttpServletResponse response = new MockHttpServletResponse();
        String destination = args.length > 4 ? args[4] : null;
        // Servicedesk login is on only when the sixth argument is exactly "servicedesk"; any other
        // sixth argument leaves it off.
        boolean servicedesk = args.length > 5 && args[5].equals("servicedesk");

        System.out.println("login page: " + service.getLoginPageUrl() + ", destination parameter: "
                + service.getDestinationUrlParameterName());
        System.out.println("isLoginUrl: " + service.isLoginUrl(request) + ", isLogoutUrl: " + service.isLogoutUrl(request)
                + ", isSdLogoutUrl: " + service.isSdLogoutUrl(request));
        // The username comes from the third argument, and an empty AuthenticationConfiguration
        // builder supplies the default settings.
        AuthenticationResult result = service.injectAuthentication(
                AuthenticationInformation.builder().username(args[2]).servicedeskLogin(servicedesk).build(),
                AuthenticationConfiguration.builder().build(), request, response);
        System.out.println("injectAuthentication: " + result.getOutcome() + ", userid: " + result.getUserid()
                + ", message: " + result.getMessage());
        System.out.println("logged in: " + service.getLoggedInUsername(request));
        // The destination is null when no fifth argument was given. The context path plus "/" is
        // passed as the third argument, which gives "/app/" for a context path of "/app".
        System.out.println("redirect: " + service.getRedirectURL(false, destination, request.getContextPath() + "/"));
        // Logout runs on the same request and response, so the next line shows who is logged in
        // after the session has been dropped.
        System.out.println("logout: " + service.logout(request, response));
        System.out.println("logged in: " + service.getLoggedInUsername(request));
    }
}
