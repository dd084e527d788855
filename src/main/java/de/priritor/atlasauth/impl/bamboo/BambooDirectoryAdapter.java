/*
 * Bamboo binding of the shared directory adapter. It hands the Bamboo-provided remote adapter,
 * transaction template, directory manager and Crowd directory service to the base class, and
 * supplies the list of all directories.
 */
package de.priritor.atlasauth.impl.bamboo;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasauth.impl.DirectoryAdapterImpl;
import de.priritor.atlasauth.impl.RemoteDirectoryAdapter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class BambooDirectoryAdapter extends DirectoryAdapterImpl {

	@Autowired
	public BambooDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter, @BambooImport TransactionTemplate transactionTemplate,
			@BambooImport DirectoryManager directoryManager, @BambooImport CrowdDirectoryService crowdDirectoryService)
	{
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
	}

	@Override
	public List<Directory> getAllDirectories() {

		// Uses the directoryManager field inherited from DirectoryAdapterImpl, which the
		// constructor set through super. The result is every directory that Crowd's
		// DirectoryManager knows.
		return directoryManager.findAllDirectories();
	}
}
