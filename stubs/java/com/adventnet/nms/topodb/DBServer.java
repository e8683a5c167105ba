/* Stand-in for the host's topology database server: its topodb handle is the topology API. */
package com.adventnet.nms.topodb;

public class DBServer {

	public static TopoAPI topodb = TopoAPI.getInstance();
}
