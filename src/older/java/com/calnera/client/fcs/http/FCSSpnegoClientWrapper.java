/*
 * getGSSToken runs gssTokenAction as the JAAS subject found in the calling access context, or as a
 * freshly logged-in one, and returns its result. The action derives the Kerberos service principal
 * from system properties and the URL host. It returns "Negotiate " plus the base64 first token of
 * a new security context, or null on any failure.
 */
package com.calnera.client.fcs.http;

import com.calnera.client.fcs.Mime64;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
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

	/**
	 * Builds a SPNEGO token for the FCS server, logging in through the JAAS ConfigFile when no subject is available.
	 *
	 */
	public class FCSSpnegoClientWrapper {

		private static String getInitiateName() {
			// Names the JAAS login configuration entry used when no subject exists, defaulting to
			// the standard JDK initiate entry.
			return System.getProperty("com.calnera.security.jgss.initiate", "com.sun.security.jgss.initiate");
		}

		private static String getSrvPrincipalProtocol() {
			// Service part of the principal, e.g. "HTTP" gives HTTP/host.
			return System.getProperty("com.calnera.security.jgss.krb5.server.principal.protocol", "HTTP");
		}

		private static String getSrvPrincipalRealm() {
			String srvPrincipalRealm = System.getProperty("com.calnera.security.jgss.krb5.server.principal.realm", "");
			if (srvPrincipalRealm.length() > 0)
				srvPrincipalRealm ="@" + srvPrincipalRealm;
			return srvPrincipalRealm;
		}

		private static Oid initGSSOID(String s) {
			Oid out = null;
	        try {
				// A malformed OID string is swallowed and yields null.
				out = new Oid(s);
			} catch (Throwable e) {
			}
	        return out;
		}

		private static final Oid GSS_SPNEGO_MECH_OID = initGSSOID("1.3.6.1.5.5.2");
		private static final Oid NT_GSS_KRB5_PRINCIPAL = initGSSOID("1.2.840.113554.1.2.2.1");

	    private static class gssTokenAction implements PrivilegedAction<String> {

	        public URL fcsURL = null;

	        public gssTokenAction(URL fcsURL){
	            this.fcsURL = fcsURL;
	        }

	        public String run() {
	            GSSManager manager = GSSManager.getInstance();
	            GSSContext gssContext = null;
	            try {
	                // the host portion of the fcs url must be in lower case
	                GSSName serverName = manager.createName(getSrvPrincipalProtocol()+"/" + fcsURL.getHost().toLowerCase(Locale.US)+ getSrvPrincipalRealm(), NT_GSS_KRB5_PRINCIPAL);
	                // Null credentials make GSS use the default credentials of the subject the
	                // action runs under.
	                gssContext = manager.createContext(serverName, GSS_SPNEGO_MECH_OID, null, GSSContext.DEFAULT_LIFETIME);
	                // Asks for credential delegation so the server may act on the user's behalf.
	                gssContext.requestCredDeleg(true);
	                // An empty input token starts the exchange; only this first output token is
	                // produced, since the context is disposed right after.
	                byte[] gssToken = gssContext.initSecContext(new byte[0], 0, 0);
	                return "Negotiate " + Mime64.encode(gssToken);
	            } catch (Throwable e) {
	                // Errors are printed and turned into null, so token creation itself never
	                // throws to the caller.
	                System.err.println("getGSSToken: Subject.doAs EXCEPTION: " + e.getMessage());
	                return null;
	            } finally {
	                // The context is disposed on every path; a failure here is only printed and
	                // leaves the result unchanged.
	                try {
	                    if (null != gssContext)
	                        gssContext.dispose();
	                } catch (Throwable e) {
	                    System.err.println("getGSSToken: Subject.doAs: gssContext.dispose() EXCEPTION: " + e.getMessage());
	                }
	            }
	        }
	    }

	    private static Configuration getConfigFileImpl()
	            throws ClassNotFoundException, IllegalAccessException,
	            InstantiationException, IllegalArgumentException,
	            InvocationTargetException, NoSuchMethodException,
	            SecurityException {
	        // Loaded by name through reflection, so a runtime without this class fails with
	        // ClassNotFoundException, which getGSSToken passes on.
	        return Class.forName("com.sun.security.auth.login.ConfigFile").asSubclass(Configuration.class).getDeclaredConstructor().newInstance();
	    }


	    /**
	     *
	     * @param fcsURL
	     *          url of the fcs server
	     * @return NEGOTIATE then space then base64 GSSToken
	     * @throws GSSException
	     * @throws LoginException
	     * @throws ClassNotFoundException
	     * @throws IllegalAccessException
	     * @throws InstantiationException
	     * @throws IllegalArgumentException
	     * @throws InvocationTargetException
	     * @throws NoSuchMethodException
	     * @throws SecurityException
	     */
	    public static String getGSSToken(URL fcsURL)
	            throws GSSException, LoginException, ClassNotFoundException,
	            IllegalAccessException, InstantiationException,
	            IllegalArgumentException, InvocationTargetException,
	            NoSuchMethodException, SecurityException {
	        gssTokenAction action = new gssTokenAction(fcsURL);
	        Subject subject = Subject.getSubject(AccessController.getContext());
	        if (subject == null) {
	            // no subject in the current context: log in with the configured initiate entry
	            subject = new Subject();
	            LoginContext loginContext = new LoginContext(getInitiateName(), subject, null, getConfigFileImpl());
	            // A failed login throws LoginException to the caller before any token is built.
	            loginContext.login();
	        }
	        return Subject.doAs(subject,  action);
	    }
	}
