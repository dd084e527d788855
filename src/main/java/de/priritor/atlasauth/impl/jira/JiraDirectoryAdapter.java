/*
 * Jira variant of the directory adapter, exported as the DirectoryAdapter service. It passes the
 * remote adapter, the transaction template and the directory services to the shared base class,
 * and adds publishing of Jira's before-authenticate event. The event class is loaded by name at
 * runtime, so the code still runs where that class is absent. A failure at any of its lookup steps
 * only logs at debug level and returns without publishing.
 */
package de.priritor.atlasauth.impl.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasauth.impl.DirectoryAdapter;
import de.priritor.atlasauth.impl.DirectoryAdapterImpl;
import de.priritor.atlasauth.impl.RemoteDirectoryAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@ExportAsService(DirectoryAdapter.class)
public class JiraDirectoryAdapter extends DirectoryAdapterImpl {
	
	private static final Logger logger = LoggerFactory.getLogger(JiraDirectoryAdapter.class);
	
	private final EventPublisher eventPublisher;
	
	@Autowired
	public JiraDirectoryAdapter(
			RemoteDirectoryAdapter remoteDirectoryAdapter,
			@JiraImport TransactionTemplate transactionTemplate,
			@JiraImport DirectoryManager directoryManager,
			@JiraImport CrowdDirectoryService crowdDirectoryService,
			@JiraImport EventPublisher eventPublisher) {
		
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
		this.eventPublisher = eventPublisher;
	}

	@Override
	public void publishJiraBeforeUserAuthenticateEvent(@Nonnull String username) {
		Class<?> eventToFire = null;
		Object beforeUserAuthenticateEvent;
		Constructor<?> cons;
		try {
			// Passing false loads the class without running its static initialisers, and the
			// plugin's own class loader decides whether the class can be seen at all.
			eventToFire = Class.forName("com.atlassian.jira.event.user.BeforeUserAuthenticate", false, this.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			logger.debug("Looks like the BeforeUserAuthenticate event is not present, thus not firing, bc ", e);
			return;
		}
		try {
			// The event must offer a public constructor whose only parameter is the username as a
			// String.
			cons = eventToFire.getConstructor(String.class);
		} catch (NoSuchMethodException e) {
			logger.debug("Could no load construction for BeforeUserAuthenticate event: ", e);
			return;
		}
		try {
			beforeUserAuthenticateEvent = cons.newInstance(username);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			logger.debug("Cannot call constructor on BeforeUserAuthenticateEvent because ", e);
			return;
		}
		// Reached only after all three reflective steps succeed; exceptions thrown by the
		// publisher itself are not caught here.
		eventPublisher.publish(beforeUserAuthenticateEvent);
		logger.debug("We have sent {}", beforeUserAuthenticateEvent.getClass().getName());
	}
}
