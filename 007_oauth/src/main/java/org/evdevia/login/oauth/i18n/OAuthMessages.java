/*
 * Builds the OAuth module's localized message bundle for a locale, loaded from this module's
 * OAuthMessages resources.
 */
package org.evdevia.login.oauth.i18n;

import java.util.Locale;

import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.aop.i18n.MessagesFactory;

public abstract class OAuthMessages {
	public static final Messages getMessages(Locale locale) {
		return MessagesFactory.newMessages(locale,OAuthMessages.class.getModule(),"META-INF/i18n/OAuthMessages");
	}
}
