/*
 * Bamboo implementation of the remote directory adapter, exported as the RemoteDirectoryAdapter
 * service. The shared base class does the directory work with the given instance loader and Crowd
 * service. The only Bamboo-specific step is deciding whether a principal is logging in for the
 * first time, which it learns from Bamboo's stored login information for that user name.
 */
package de.priritor.atlasauth.impl.bamboo;

import com.atlassian.bamboo.user.LoginInformation;
import com.atlassian.bamboo.user.LoginInformationDao;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.spring.container.ContainerManager;

import de.priritor.atlasauth.impl.AbstractRemoteDirectoryAdapter;
import de.priritor.atlasauth.impl.RemoteDirectoryAdapter;

import java.lang.reflect.Field;
import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
@ExportAsService(RemoteDirectoryAdapter.class)
public class BambooRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {

	private final Logger logger = LoggerFactory.getLogger(BambooRemoteDirectoryAdapter.class);

	@Autowired
	public BambooRemoteDirectoryAdapter(@BambooImport DirectoryInstanceLoader directoryInstanceLoader, @BambooImport CrowdService crowdService) {
		super(directoryInstanceLoader, crowdService);
	}

	@Override
	protected boolean isFirstLogin(Principal principal) {
		// Fetched from Bamboo's container by name at each call. Its loginInformationDao field is
		// then read reflectively, with access checks disabled, to reach per-user login records.
		LoginInformationManager loginInformationManager = (LoginInformationManager) ContainerManager.getComponent("loginInformationManager");
		try {
			final Field loginInformationDaoField = LoginInformationManager.class.getDeclaredField("loginInformationDao");
			loginInformationDaoField.setAccessible(true); // NOSONAR
			final LoginInformationDao loginInformationDao = (LoginInformationDao) loginInformationDaoField.get(loginInformationManager);
			final LoginInformation loginInformationByUserName = loginInformationDao.getLoginInformationByUserName(principal.getName());
			// A user with no stored login record is not counted as a first login, so the method
			// returns false.
			if (loginInformationByUserName == null) {
				return false;
			}
			// First login means Bamboo has recorded zero authentications: a count of 0 gives true,
			// and a count of 3 gives false.
			return loginInformationByUserName.getAuthenticationCount() == 0;
		}
		catch (NoSuchFieldException | IllegalAccessException e) { // NOSONAR
			// If the field cannot be found or read, the problem is logged and the method falls
			// back to false instead of throwing.
			logger.warn("Could not read login information from user.", e);
			return false;
		}
	}

}
