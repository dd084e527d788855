package de.priritor.atlasauth.impl;

/**
 * Depending on the used implementation, multiple different attributes may be used for finding the remote user,
 * e.g. the e-mail address or an additional id
 *
 */
public enum AuthenticationAttribute {

	/** Use username */
	USERNAME,
	/** Use the e-mail address */
	EMAIL,
	/** Use an additional ID */
	ADDITIONALID;
	
}
