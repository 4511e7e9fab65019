/*
 * Listener for a peer-to-peer data service. It receives login and re-login results, user list and
 * online or offline changes, and a forced logout of the current user. It also receives P2P
 * connection, data, message, send-result and transfer-progress events.
 */
package com.galviro.ppdata;

public interface PPDataEvent {
	void OnLoginEvent(int errorcode, byte[] errormsg, int msgsize);
	void OnReLoginEvent();
	void OnUserListEvent(int usertotal, byte[] userflags, String[] userlist);
	void OnUserOnlineEvent(String username);
	void OnUserOfflineEvent(String username);
	void OnSelfOfflineEvent(int killer_id, long killer_info, long kicklasttime);
	void OnUserInfoEvent(int nMode, String userinfo, int userinfosize);
	void OnDebugEvent(String Debug);
	
	void OnP2PConnectedEvent(int type, int ID, int Context);
	void OnP2PDisconnectedEvent(int ID);
	/**
	 * Payloads arrive as a byte array with an explicit size, alongside the connection id, context
	 * and channel identifiers.
	 */
	void OnP2PDataArrivedEvent(int type, int ID, int Context,int channelID,int subtype,byte[] Data,int nSize);
	void OnP2PMsgReceivedEvent(String m_pszSender, int m_nSenderID, int m_nChannelID, byte[] m_pszMsg, int m_nMsgLen);
	void OnP2PMsgSendedEvent(int m_nContext, String m_pReceiver, int m_nReceiverID, int m_nResult);
	
	void OnP2PDataProgressEvent(int type, int ChannelID, int Context,int FileIdx,int Progress,String FileName,String ExtName);
}
