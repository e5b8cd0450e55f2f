/*
 * Stand-in for the host client's utility library (com.qnext.utility.QnextPermission): the named
 * permission the host's security manager checks.
 */
package com.qnext.utility;

import java.security.BasicPermission;

public final class QnextPermission extends BasicPermission {

	public QnextPermission(String name) {
		super(name);
	}
}
