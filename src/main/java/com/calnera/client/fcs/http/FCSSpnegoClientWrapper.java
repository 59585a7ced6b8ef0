/*
 * Builds a SPNEGO "Negotiate" authorization header value for a server URL. getGSSToken uses the
 * Subject bound to the current access control context. If there is none, it logs in a new Subject
 * through JAAS, reading the login entry name from a system property and loading the file-based
 * configuration by reflection. It then runs gssTokenAction as that Subject, which targets the
 * service principal "<protocol>/<host><@realm>", requests credential delegation and produces the
 * first context token. Token errors are printed and turned into a null result, while login and
 * reflection errors propagate to the caller.
 */
package com.calnera.client.fcs.http;

import com.calnera.client.fcs.Mime64;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class FCSSpnegoClientWrapper {

	
	/**
	 * initGSSOID swallows construction errors, so either constant is null if its Oid cannot be
	 * built.
	 */
	private static final Oid GSS_SPNEGO_MECH_OID = initGSSOID("1.3.6.1.5.5.2");
	private static final Oid NT_GSS_KRB5_PRINCIPAL = initGSSOID("1.2.840.113554.1.2.2.1");
	
	private static Oid initGSSOID(String val) {
		Oid oid = null;
		try {
			oid = new Oid(val);
		} catch (Throwable tex) {
		}
		return oid;
	}
	
	private static String getInitiateName() {
		return System.getProperty("com.calnera.security.jgss.initiate", "com.sun.security.jgss.initiate");
	}

	private static String getSrvPrincipalProtocol() {
		return System.getProperty("com.calnera.security.jgss.krb5.server.principal.protocol", "HTTP");
	}

	private static String getSrvPrincipalRealm() {
		String realm = System.getProperty("com.calnera.security.jgss.krb5.server.principal.realm", "");
		// An empty realm adds no suffix, so the principal carries no realm. A realm "R" gives a
		// suffix of "@R".
		if (realm.length() > 0) {
			realm = "@" + realm;
		}
		return realm;
	}

	private static Configuration getConfigFileImpl() throws ClassNotFoundException, IllegalAccessException,		InstantiationException, IllegalArgumentException, InvocationTargetException,		NoSuchMethodException, SecurityException {

		// Loaded by name, so this class has no compile-time link to the class. Its absence
		// surfaces as ClassNotFoundException from getGSSToken.
		Class<?> configClass = Class.forName("com.sun.security.auth.login.ConfigFile");		
		return configClass.asSubclass(Configuration.class).getDeclaredConstructor().newInstance();
	}

	
	private static class gssTokenAction implements PrivilegedAction<String> {
		
		public URL fcsURL = null;
		public gssTokenAction(URL url) {
			fcsURL = url;
		}
		
		
		public String run()  {			
			
			String result = null;
			GSSManager manager = GSSManager.getInstance();
			GSSContext gssContext = null;
			try {
				// Lower-casing with Locale.US keeps the host name independent of the default
				// locale.
				GSSName serverName = manager.createName(getSrvPrincipalProtocol() + "/" + fcsURL.getHost().toLowerCase(Locale.US) + getSrvPrincipalRealm(),
						FCSSpnegoClientWrapper.NT_GSS_KRB5_PRINCIPAL);
				gssContext = manager.createContext(serverName, GSS_SPNEGO_MECH_OID, null, GSSContext.DEFAULT_LIFETIME);
				gssContext.requestCredDeleg(true);
				// The initiator's first call takes an empty input token, and its output is the
				// token sent to the server.
				byte[] gssToken = gssContext.initSecContext(new byte[0], 0, 0);	
				result = "Negotiate " + Mime64.encode(gssToken);
			} catch (Throwable tex) {
				System.err.println("getGSSToken: Subject.doAs EXCEPTION: " + tex.getMessage());
				result = null;
			}finally {
				// Disposing in finally releases the context on both success and failure, and a
				// dispose error is only printed so it cannot replace the result.
				try {
					if (null != gssContext) {
						gssContext.dispose();
						gssContext = null;
					}
				} catch (Throwable tex) {
					System.err.println("getGSSToken: Subject.doAs: gssContext.dispose() EXCEPTION: " + tex.getMessage());
				}
			}			

			return result;
		}
	}

	/**
	 * Generate SPNEGO token for the current or newly logged in subject.
	 * @param fcsUrl FCS top level URL
	 * @return the "Negotiate" header value, or null if the token could not be created
	 */
	public static String getGSSToken(URL fcsUrl) throws GSSException, LoginException, ClassNotFoundException, IllegalAccessException, InstantiationException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {	
		FCSSpnegoClientWrapper.gssTokenAction action = new FCSSpnegoClientWrapper.gssTokenAction(fcsUrl);
				
		AccessControlContext securityContext = AccessController.getContext();
		Subject subject = Subject.getSubject(securityContext);
		if(subject == null) {							
			subject = new Subject();
			// No callback handler is passed, so the configured login module must get credentials
			// without prompting. Otherwise login throws LoginException.
			LoginContext loginCtx = new LoginContext(getInitiateName(), subject, null, getConfigFileImpl());
			loginCtx.login();
		}
		// Runs the action with this Subject's credentials. The result is null when token creation
		// failed.
		return Subject.doAs(subject, action);		
	}
}
