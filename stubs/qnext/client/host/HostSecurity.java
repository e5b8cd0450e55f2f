/*
 * Stand-in for the host client's security set-up: a security manager that grants every
 * permission, so the plug-in's permission checks pass (JDK 17: -Djava.security.manager=allow).
 */
package qnext.client.host;

import java.security.Permission;

public class HostSecurity {

	private static boolean installed = false;

	public static synchronized void install() {
		if (installed)
			return;
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkPermission(Permission perm, Object context) {
			}
		});
		installed = true;
	}
}
