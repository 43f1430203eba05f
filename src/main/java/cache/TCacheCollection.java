package cache;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import java.util.Date;

import performance.TPerformanceCollectionMark;

import resources.TAppCollectionsObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.notifications.TNotification;
import utility.objectutil;
import utility.security.TPasswordService;
import utility.session.TSessionObj;

/**
 *  This class encapsulates cache updates for collections.
 *
 */
public class TCacheCollection
{
	private static TMainWin MainWin = Aspect.MainWin;
	private static TApplication Application = MainWin.Application;

	///  The cache object to be updated
	TCacheObj CacheObj;


	/**
	 *  Public constructor that saves object to be updated
	 */
	public TCacheCollection(TCacheObj obj)
	{
		CacheObj = obj;
	}


	/**
	 *  Returns true if the state of the collection has changed
	 */
	public boolean collectionStateChanged(String StateExpression, String DriverParams)
	{
		String state = getState(StateExpression, DriverParams);
		if (CacheObj.stateChanged(state))
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 *  Evaluate the state expression for this collection
	 */
	public String getState(String expression, String driverParams)
	{
		if (CacheObj.debugCache())
		{
			MainWin.appendToLog("TCacheCollection", "getState", Thread.currentThread(), null, 3, "Evaluating state.  DriverParams=" + driverParams);
		}

		//  Convert parameter string into variables
		TFormulaEvaluator fe = new TFormulaEvaluator(MainWin.Application);
		if (driverParams.length() > 0)
		{
			//  Break DriverParams around the | character
			String[] temp1 = charutil.getSubStringArray(driverParams, '|', false);
			if (temp1 != null)
			{
				//  Loop over each name=value pair in string array 
				for (int i = 0; i < temp1.length; i++)
				{
					//  Separate name and value
					String[] nvp = charutil.getSubStringArray(temp1[i], '=', false);

					//  If we were given name and value
					if (nvp != null && nvp.length >= 2)
					{
						//  Combine all substrings after first = as value
						for (int ii = 2; ii < nvp.length; ii++)
						{
							//  Add remaining substrings to value
							nvp[1] += "=" + nvp[ii];
						}

						//  Add as a constant variable
						fe.setConstant("#" + nvp[0], nvp[1]);
					}
				}
			}
		}

		//  Evaluate expression
		Object value = fe.getFormulaValue(expression);
		if (value == null)
		{
			MainWin.appendToLog("TCacheCollection", "getState", Thread.currentThread(), null, 4, "Error: null returned for state expression: " + expression);
			return "";
		}

		if (CacheObj.debugCache())
		{
			MainWin.appendToLog("TCacheCollection", "getState", Thread.currentThread(), null, 3, "State expression evaluates to=" + objectutil.convertToString(value));
		}
        
		//  Encrypt the evaluated value
        String state = TPasswordService.encrypt(objectutil.convertToString(value), "AAA", 1);
        
		//  Trim to 24 characters
		if (state.length() > 24)
		{
			state = state.substring(0, 24);
		}

		if (CacheObj.debugCache())
		{
			MainWin.appendToLog("TCacheCollection", "getState", Thread.currentThread(), null, 3, "State=" + state);
		}

		return state;
	}


	/**
	 *  Update the cached collection locally or by notification.
	 */
	public boolean update(TSessionObj session, TFormulaEvaluator fe)
	{
		if (CacheObj.debugCache())
		{
			MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection:update[" + CacheObj.ID + "] Params=" + CacheObj.Params);
		}

		//  If we are the client
		if (CacheObj.HashID.equalsIgnoreCase(Application.getAspectHashID()))
		{
			//  Update client cache locally
			if (CacheObj.debugCache())
			{
				MainWin.appendToLog("TCacheWidget", "update", Thread.currentThread(), null, 10, "TCacheCollection:Update[" + CacheObj.ID + "] Updating locally");
			}

			return updateLocal(session, fe);
		}
		else
		{
			//  Update from server or peer as defined in object
			return updateByNotification(session);
		}
	}


	/**
	 *  Ask client or peer to update cache and wait for the response
	 */
	private boolean updateByNotification(TSessionObj session)
	{
		//  The data record to send is the parameter string of the cache object
		String salt = TPasswordService.generateSalt(16);
		String data = CacheObj.Params;
		if (CacheObj.debugCache())
		{
			MainWin.appendToLog("TCacheCollection", "updateByNotification", Thread.currentThread(), null, 10, "TCacheCollection:updateByNotification[" + CacheObj.ID + "] Data=" + data);
		}

		//  Create notification object
		TNotification n = new TNotification(salt, 
											Application.getAspectHashID(), 
											CacheObj.HashID, 
											TNotification.NOTIFICATION_GETCOLLECTION, 
											data, 
											-1,
											"",
									        "",
									        new Date(), 
									        session.getPassword(), 
									        5);

		//  Send request to the client handler
		TFormulaEvaluator.getNotificationClient().addProxyRequest(CacheObj, n, "");
		if (CacheObj.debugCache())
		{
			MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection:updateByNotification[" + CacheObj.ID + "] Waiting for response");
		}

		//  Save timestamp
		boolean success = false;
		int secs = 0;
		Date timestamp = CacheObj.Updated;
        while (secs < TCache.CacheTimeoutSeconds && success == false)
		{
			if (CacheObj.Updated.getTime() == timestamp.getTime())
			{
				//  May have timed out
				try { Thread.sleep(1000); } catch (InterruptedException err) { Thread.currentThread().interrupt(); break; }
				secs = secs + 1;
			}
			else
			{
				//  We have our answer
				success = true;
			}
		}

		if (CacheObj.debugCache())
		{
			if (success)
			{
				MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection:updateByNotification[" + CacheObj.ID + "] got response");
			}
			else
			{
				MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection:updateByNotification[" + CacheObj.ID + "] timed out");
			}
		}

		return success;
	}


	/**
	 *  Rebuild the collection locally and store it in the cache object
	 */
	public boolean updateLocal(TSessionObj session, TFormulaEvaluator fe)
	{
		if (CacheObj.debugCache())
		{
			MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection.updateLocal[" + CacheObj.ID + "] started");
		}

		String[] temp = charutil.getSubStringArray(CacheObj.Params, '&', false);
		String collectionID = charutil.getParamValue(temp, "CollectionID");
		StringBuilder filter = new StringBuilder(charutil.getParamValue(temp, "Filter"));
		String driverParams = charutil.getParamValue(temp, "DriverParams");
		String systemDriverParams = charutil.getParamValue(temp, "SystemDriverName");

		//  Invalid collection ID
		TAppCollectionsObject oCollection = Application.AppCollections.getAppCollectionsObject(collectionID);
		if (oCollection == null)
		{
			MainWin.appendToLog("TCacheCollection", "updateLocal", Thread.currentThread(), null, 4, "Error in TCacheCollection.updateLocal Invalid collection: " + collectionID);
			MainWin.appendToLog("TCacheCollection", "updateLocal", Thread.currentThread(), null, 4, "Error in TCacheCollection.updateLocal Params=" + CacheObj.Params);
			return false;
		}

		if (CacheObj.debugCache())
		{
			MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection.updateLocal[" + CacheObj.ID + "] getting collection: " + collectionID);
		}

		//  Add performance mark
		TPerformanceCollectionMark mark = new TPerformanceCollectionMark("Collection", collectionID, oCollection.DriverID.toString(), driverParams, filter.toString());
		TFormulaEvaluator.Performance.addMark(mark);
		mark.cRead += 1;

		//  Check to see if data has been updated since last time
		String state = "";
		String content = CacheObj.getContent();
		if (CacheObj.debugCache())
		{
			MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection.updateLocal[" + CacheObj.ID + "] got last content.  Len=" + content.length());
		}

		if (oCollection.StateExpression.trim().length() > 0)
		{
			if (CacheObj.debugCache())
			{
				MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection.updateLocal[" + CacheObj.ID + "] evaluating state: " + oCollection.StateExpression);
			}

			state = getState(oCollection.StateExpression, driverParams);			
			if (content.length() > 0)
			{
				if(CacheObj.stateChanged(state) == false)
				{
					if (CacheObj.debugCache())
					{
						MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection.updateLocal[" + CacheObj.ID + "] state has not changed");
					}

					mark.cCached += 1;
					mark.destroy();
					return false;
				}
			}
			else
			{
				if (CacheObj.debugCache())
				{
					MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection.updateLocal[" + CacheObj.ID + "] got state: null");
				}

			}
		}
		else
		{
			if (CacheObj.debugCache())
			{
				MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 10, "TCacheCollection.updateLocal[" + CacheObj.ID + "] doe not have a state expression");
			}

		}

		if (oCollection.StateExpression.trim().length() > 0)
		{
			if (CacheObj.debugCache())
			{
				MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 3, "TCacheCollection.updateLocal[" + CacheObj.ID + "] State Expression:" + oCollection.StateExpression + " DriverParams: " + driverParams + " Filter: " + filter);
			}
		}
		else
		{
			if (CacheObj.debugCache())
			{
				MainWin.appendToLog("TCacheCollection", "update", Thread.currentThread(), null, 3, "TCacheCollection.updateLocal[" + CacheObj.ID + "] [No State Expression] DriverParams: " + driverParams + " Filter: " + filter);
			}
		}

		TComboBoxColl coll = Application.AppCollections.createCollection(collectionID, filter, fe, driverParams, systemDriverParams);
		CacheObj.setContent(coll.toString2(), state);
		mark.cUpdated += 1;
		mark.destroy();
		return true;
	}
}
