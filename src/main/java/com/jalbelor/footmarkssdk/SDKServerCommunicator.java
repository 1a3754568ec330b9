package com.jalbelor.footmarkssdk;

import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;

class SDKServerCommunicator {
	/**
	 * Deletes a command by id under the API URL. For example, id "42" gives "<api url>commands/42".
	 */
	static void deleteCommand(String _id, final Callbacks.OnResponseCallback callback)
	{
		SDKHttpAsyncTask asyncTask = new SDKHttpAsyncTask(JalbelorBase.getSqlite().getApiUrl() + String.format("commands/%s", _id), SDKHttpAsyncTask.HttpMethod.Delete, null, callback);
	   	asyncTask.execute(new String[]{});
	}
}
