/* Stand-in for the host's domain-controller device object: a device whose ManagedObject.CLASSNAME is 'DCObject',
   with its version number from OpManagerObject.VERSIONNUMBER. */
package com.adventnet.me.opmanager.topodb;

public class DCObject extends OpManagerObject {

	private String versionNumber;

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}
}
