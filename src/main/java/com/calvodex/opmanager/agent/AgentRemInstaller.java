/*
 * Deploys or removes a monitoring agent on a remote Windows machine through a native library, and
 * turns the native result code into a localized message for a device. Callers get the single
 * instance from getInstance, then call the public ManageAgent, which adds the server web port
 * before it hands every argument to the native call. That port is read from the server XML once
 * and kept in a static field. encrypt and decrypt go straight to the same native library.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.text.MessageFormat;
import java.util.HashMap;

public class AgentRemInstaller
{
        private static AgentRemInstaller remInstaller=null;
	/**
	 * Stays 0 until a lookup succeeds, so a failed or empty lookup is simply tried again on the
	 * next ManageAgent call.
	 */
	public static int productServerPort=0;//Cache the server port for the first time and use it always.
	public static AgentRemInstaller getInstance()
	{
	  // The instance is created lazily; the null test repeated under the class lock ensures that
	  // two racing callers end up sharing one object.
	  if(remInstaller==null){
		  synchronized(AgentRemInstaller.class){
  				remInstaller = (remInstaller==null ? new AgentRemInstaller() : remInstaller);
  	      		}
	  		}
	     return remInstaller;
	}
        private AgentRemInstaller() {       
		// The native library is loaded only when the JVM reports a Windows OS name; on other
		// systems only a critical message is logged.
		if( System.getProperty("os.name").indexOf("Windows") != -1){
                System.loadLibrary("RemAgentInstaller");
		}
		else
		{
			AgentLogger.printLog(AgentLog.CRITICAL,"[RemAgentInstaller]:- Agent Installation can be instantiated only when server is running in Windows OS.");
		}
        }
    //Read the server web port (HTTP, else HTTPS) from the server xml.
    private void updateServerPortCache(){
		try{
			PortCheckerUtil portCheck = new PortCheckerUtil();
			portCheck.parseXml(FileConstants.SERVER_XML);
			HashMap map = portCheck.getWebServerPort();

			if(map != null && !map.isEmpty()) {  
			 // HTTP_PORT wins whenever it is present, and HTTPS_PORT is used only as a fallback.
			 // If both are absent the cached port is left unchanged.
			 String productServerPortStr = (String) ((map.get("HTTP_PORT") != null) ? map.get("HTTP_PORT") : map.get("HTTPS_PORT") );
			 if(productServerPortStr != null){ 
				// A value that is not numeric throws here, and the catch below logs it, leaving
				// the port at 0.
				productServerPort = Integer.parseInt(productServerPortStr); 
			 }       
			}
		}
		  catch(Exception ex){
		        AgentLogger.printErr(AgentLog.CRITICAL,"[RemAgentInstaller-initialization]:- Unable to get Server Web Port.",ex);

		  }
	    }


     /**
      * Synchronized on the singleton, so at most one native install or uninstall runs at a time.
      * The value returned by the native call is a code that can be passed to
      * getErrorMsgForErrorCode.
      */
     public synchronized long ManageAgent(boolean jIsInstall, String jDestMachineName, String jUserName,String jDomainName, String jPassword, String jSrcDirMSI,boolean isSecServer,String jProductServerName,String jServerIPAddress,String jProtocol,
   String jAgentVersion, boolean jUseInstaller) throws Exception { 
	// The port is looked up on the first call only, then reused by every later call.
	if(productServerPort == 0){
		updateServerPortCache();
	}
     // isSecServer fills the native parameter in the same position, and the cached port is
     // inserted just before the protocol.
     return ManageAgent(jIsInstall,jDestMachineName,jUserName,jDomainName,jPassword,jSrcDirMSI,isSecServer,jProductServerName,jServerIPAddress,productServerPort, jProtocol,jAgentVersion,jUseInstaller);

  }
 private native long ManageAgent(boolean jIsInstall, String jDestMachineName, String jUserName,
	String jDomainName, String jPassword, String jSrcDirMSI, boolean isProductServerNameHexaDecimal, String jProductServerName,
	String serverAddress,int jProductServerPort,String jProtocol, String jAgentVersion, boolean jUseInstaller)  throws Exception;

  public native String pocoEncryptString(String jStr) throws Exception;
  public native String pocoDecryptString(String jStr) throws Exception;

  /**
   * Each known code maps to its own resource key. Codes 0 and 8104 share the success message, and
   * 8106 and 8107 share one message. Any other code falls through to the generic failure message.
   * The messages for 8113, 8114 and 8105 are not formatted, so deviceName is ignored for them.
   */
  public static String getErrorMsgForErrorCode(long errCode,String deviceName){
  		String errMsg = null;
		if(errCode == 8113){
			errMsg = NmsUtil.GetString("webclient.api.agent.checksum.failure");
		}
		else if(errCode == 8114){
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.filenotfound");
		}
		else if (errCode == 8101){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.intfexist"),deviceName);
		} else if (errCode == 8102){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failstale"),deviceName);
		} else if (errCode == 8103){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.vhost"),deviceName);
		} else if (errCode == 8112){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.device.alreadyexist"),deviceName);
		} else if (errCode == 0 || errCode == 8104) {
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.success"),deviceName);
                }else if (errCode == 8105) {
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.notexist");
		} else if (errCode == 8106) {
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"),deviceName);
		} else if (errCode == 8107) {
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"),deviceName);
		} else if (errCode == 8108) {
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.needupgrade"),deviceName);
		} else if (errCode == 8109) {
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.diffserver"),deviceName);
		}

		else if (errCode == 60005){
	        errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkpath"),deviceName); 
	    }
		else if (errCode == 60006){
	        errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.credential"),deviceName);
	    }
		else if (errCode == 60007){
	        errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkprovider"),deviceName);
	    }
		else if (errCode == 60008){
	        errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.storage"),deviceName); 
	    }
		else if (errCode == 60009){
	        errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.access"),deviceName);
	    }
		else {
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure"),deviceName);
		}
		return errMsg;
  }
}
