/* Stand-in for the host persistence framework's comparator constants. */
package com.adventnet.ds.query;

public interface QueryConstants {

	int EQUAL = 0;
}
