package networking.driverserver;

import networking.nameserver.TNameServerRegistrant;

import resources.TAppToolbar;
import resources.TApplication;

public class TDriverServer extends Thread
{
	public static void initializeTokens(TApplication Application)
	{
		setToolbarIcon(Application,0);
	} /* TDriverServer.initializeTokens */

	public static void setToolbarIcon(TApplication Application, int type)
	{
		if (TAppToolbar.DriverServerStatusIcon != null)
		{
			if (type == 0)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerInactive.gif"); }
			else if (type == 1)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerInitializing.gif"); }
			else if (type == 2)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerWaiting.gif"); }
			else if (type == 3)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerSending.gif"); }
			else if (type == 4)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerReceiving.gif"); }
		}
	} /* TDriverServer.setToolbarIcon */

	public TNameServerRegistrant getRegistrantFromNameServer(String ClientMachineID) {
		throw new InternalError("badly shrinked - this shouldnt happen.");
	} /* TDriverServer.getRegistrantFromNameServer */

	public void endTask() {
		throw new InternalError("badly shrinked - this shouldnt happen.");
	} /* TDriverServer.endTask */

	public static boolean IsTerminated = false;
} /* class networking.driverserver.TDriverServer */
