/* Stand-in for the host's HRDetails: the host-resource details of a polled device, handed from the host WMI poller
 * to WMIDataHandler and on to the data fetcher. The module uses it only as a type, so it holds nothing. */
package com.adventnet.me.opmanager.server.hostresource;

public class HRDetails {
}
