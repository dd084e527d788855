package de.priritor.atlasauth.impl;

import de.priritor.commons.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Checks whether a given url is valid as redirect target.
 *
 */
public class RedirectChecker {

	/**
	 * Entries must stay lowercase because the checked string is lowercased before the contains()
	 * test.
	 */
	private static final List<String> illegalStrings = Arrays.asList(";", "%3b", "..", "/\\",
			"%2e%2e", "%c0ae%c0ae", "%252e%252e");
	/**
	 * This ending is rejected only for paths that also start with "/s/"; other paths may end with
	 * it.
	 */
	private static final String ILLEGAL_URL_END = ".js";

	private static final Logger logger = LoggerFactory.getLogger(RedirectChecker.class);

	// private default constructor to hide the implicit public one
	private RedirectChecker() {
	}

	/**
	 * Builds the redirect target. If skipBaseUrlCheck == true, just return what's passed in RelayState as it is.
	 * <p>
	 * Otherwise, checks whether the RelayState is a valid url (e.g. not ending with .js and not containing ';'). If it
	 * is no valid url, return the default redirect URL.
	 *
	 * @param isSkipBaseUrlCheck
	 *            Whether the url check is skipped.
	 * @param applicationBaseUrl
	 *            The application's base url, e.g. https://your.server.example/jira
	 * @param relativeBaseURL
	 *            The relative base url path, e.g. /jira.
	 * @param relayState
	 *            The relay state after the SSO procedure.
	 * @param defaultRelativeRedirectUrl
	 *            The default redirect URL.
	 * @return The URL to redirect to.
	 */
	@Nonnull
	public static String getRedirectURL(boolean isSkipBaseUrlCheck, @Nonnull String applicationBaseUrl,
			@Nonnull String relativeBaseURL, @Nullable String relayState,
			@Nonnull String defaultRelativeRedirectUrl) {

		// A null or blank value goes straight to the default target and is never checked.
		if (relayState == null || relayState.trim().isEmpty()) {
			logger.debug("RelayState is null or empty, setting it to {}", defaultRelativeRedirectUrl);
			return defaultRelativeRedirectUrl;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("RelayState is {}", StringUtil.sanitize(relayState)); //$NON-NLS-1$
		}

		// A single leading slash is treated as relative to the application and gets the context
		// path, e.g. "/jira" + "/browse/X" gives "/jira/browse/X". A value starting with "//" is
		// left as it is, so the host check below decides it.
		if (relayState.startsWith("/") && !relayState.startsWith("//")) {
			relayState = relativeBaseURL + relayState;
		}

		// Returns the possibly prefixed value with no checks at all.
		if (isSkipBaseUrlCheck) {
			return relayState;
		}

		// The raw string is checked before resolution. The resolved path is checked again further
		// down, because resolving can change the path.
		if (containsIllegalCharsOrUrlEndingInRedirectTarget(relayState)) {
			return defaultRelativeRedirectUrl;
		}

		final HttpUrl baseUrl = HttpUrl.parse(applicationBaseUrl);
		if (baseUrl == null) {
			if (logger.isWarnEnabled()) {
				logger.warn(
						"Error checking redirect URL (baseUrl \"{}\" could not be resolved), redirecting to default redirect URL {}",
						StringUtil.sanitize(applicationBaseUrl + relayState), defaultRelativeRedirectUrl);
			}
			return defaultRelativeRedirectUrl;
		}

		final HttpUrl resolvedDestination = baseUrl.resolve(relayState);
		if (resolvedDestination == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not resolve url to redirect to for {}{}", StringUtil.sanitize(baseUrl.toString()),
						StringUtil.sanitize(relayState));
			}
			return defaultRelativeRedirectUrl;
		}

		// Only the host is compared, so scheme and port may differ from the base URL.
		if (!baseUrl.host().equals(resolvedDestination.host())) {
			logger.warn("Destination to redirect to does not belong to base url. Destination is {}",
					resolvedDestination);
			return defaultRelativeRedirectUrl;
		}

		// This checks the encoded path of the resolved URL, not the raw input.
		if (containsIllegalCharsOrUrlEndingInRedirectTarget(resolvedDestination.encodedPath())) {
			return defaultRelativeRedirectUrl;
		}

		// Both the decoded and the encoded username must be empty. On success the prefixed input
		// string is returned, not the resolved URL.
		if (resolvedDestination.username().isEmpty() && resolvedDestination.encodedUsername().isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Redirect URL {} is valid", StringUtil.sanitize(relayState));
			}
			return relayState;
		}

		if (logger.isWarnEnabled()) {
			logger.warn("Redirect URL {} contains userinfo and is considered as invalid!",
					StringUtil.sanitize(relayState));
		}
		return defaultRelativeRedirectUrl;
	}

	/**
	 * Prefixes the destination with a slash unless it already starts with a slash, http:// or https://.
	 *
	 * @param osDestination
	 *            The url to redirect to after the SSO procedure.
	 * @return The possibly slash-prefixed destination.
	 */
	@Nonnull
	public static String adjustOsDestinationIfNecessary(@Nonnull String osDestination) {
		// For example "dashboard" becomes "/dashboard". Anything starting with "/", including
		// "//", is returned unchanged.
		if (!osDestination.startsWith("/") && !osDestination.startsWith("http://") //$NON-NLS-1$ //$NON-NLS-2$
				&& !osDestination.startsWith("https://")) { //$NON-NLS-1$
			osDestination = "/" + osDestination; //$NON-NLS-1$
		}
		return osDestination;
	}

	private static boolean containsIllegalCharsOrUrlEndingInRedirectTarget(final String toTest) {
		// Locale.US keeps the lowercasing independent of the server's default locale.
		String toCheck = toTest.toLowerCase(Locale.US);
		// "&&" binds tighter than "||", so ".js" counts only together with the "/s/" prefix.
		// "%2f%2f" is rejected only at the very start.
		if (illegalStrings.stream().anyMatch(toCheck::contains) || toCheck.startsWith("/s/") && toCheck.endsWith(ILLEGAL_URL_END)
				|| toCheck.startsWith("%2f%2f")) {
			if (logger.isErrorEnabled()) {
				logger.error("The resolved url contains an illegal string: {}", StringUtil.sanitize(toCheck));
			}
			return true;
		}
		return false;
	}

}
