// Stand-in for JBoss Seam 2 (not served by any registry here): only what this project calls.
package org.jboss.seam.log;

// The project only declares @Logger fields of this type.
public class Log {
}
