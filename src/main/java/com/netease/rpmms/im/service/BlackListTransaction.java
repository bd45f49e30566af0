/*
 * Runs one blacklist job against the server: either a multi-step sync or the handling of a server
 * push, chosen by the task passed to the constructor. For a sync, onTransact sends the request for
 * the current mPhase. Each processResponse then parses the reply, merges it into the local
 * blacklist store and advances mPhase, returning TRANSACTION_CONTINUE until the upload of local
 * changes is confirmed. A 201 error switches the sync to a full fetch. For a push, onTransact
 * parses the packet stored by setPesponsePacket and either merges it or asks for a new sync.
 * Results reach the caller through the callback's onMessage and onError.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.im.engine.BlackList;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.service.old.AndroidSystemService;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class BlackListTransaction extends MultiPhaseTransaction {
	public final static int TSK_SYN_BLACKLIST = 0;
	public final static int TSK_PUSH_BLACKLIST = 1;

	/**
	 * Sync phases for mPhase. A normal sync goes from 0 straight to 2, because the parse of phase
	 * 0 advances twice; phase 1 is entered only after a 201 error.
	 */
	private final static int PHASE_SEND_GET_BLACKLIST_REQUEST = 0; //同步黑名单请求的第一步
	private final static int PHASE_SEND_GET_ALL_BLACKLIST_REQUEST = 1;//同步黑名单请求的第二步
	private final static int PHASE_SEND_APPLYMODIFY_BLACKLIST_REQUEST = 2;//同步黑名单请求的第三步
	/**
	 * Shares the value 0 with the first sync phase, so a push transaction is already in its only
	 * phase without setting mPhase.
	 */
	private final static int PHASE_REV_BLACKLIST_PUSH_RESULT = 0;  //push黑名单响应

	private Context context = AndroidSystemService.getInstance().getContext();
	private int mTask = 0;//任务类型
	private int mPhase = PHASE_SEND_GET_BLACKLIST_REQUEST;
	/**
	 * Only the push branch of onTransact reads this field, and only setPesponsePacket sets it, so
	 * it has to be set before a push transaction runs.
	 */
	Packet responsePacket;
	
	public BlackListTransaction(RpmmsTransactionManager transManager, AsyncCompletion callback, int task) {
		super(transManager, callback);
		this.mTask = task;
	}
	
	@Override
	public void onTransact() {
		// A connection that is not logged in ends both tasks at once with an error, and nothing is
		// sent.
		if(!isLogin()){
			ImErrorInfo errorInfo = new RpmmsErrorInfo(-301);
			notifyCompletionError(errorInfo);
			return;
		}
		
		switch(mTask){
		case TSK_SYN_BLACKLIST://同步黑名单请求
			try {
				int result = synBlackListRequest();
				// Only -2 and 1 are reported here; 0 means a request went out and its reply will
				// arrive through processResponse.
				if(result == -2){//取消同步
					RpmmsLog.log("blacklist cancel");
					notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_SYNC_BLACKLIST_CANCEL, ImMessageInfo.getMessage(ImMessageInfo.CODE_SYNC_BLACKLIST_CANCEL)));
				}else if(result == 1){//同步ok 没有需要上传的黑名单列表
					RpmmsLog.log("blacklist sync success");
					notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_SYNC_BLACKLIST_FINISH, ImMessageInfo.getMessage(ImMessageInfo.CODE_SYNC_BLACKLIST_FINISH)));
				}
			} catch (IOException e) {
				RpmmsLog.log(e.toString());
				notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.SYNC_BLACKLIST_FAIL));
			}
			break;
		case TSK_PUSH_BLACKLIST:
			try {
				int result = pushBlackList(responsePacket);
				if(result == 1){
					RpmmsLog.log("blacklist push success");
					notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_PUSH_BLACKLIST_FINISH, ImMessageInfo.getMessage(ImMessageInfo.CODE_PUSH_BLACKLIST_FINISH)));
				}else{
					RpmmsLog.log("blacklist push fail");
					notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.PUSH_BLACKLIST_FAIL));
				}
			} catch (IOException e) {
				RpmmsLog.log(e.toString());
				notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.PUSH_BLACKLIST_FAIL));
			}
			break;
		}
	}

	@Override
	public TransactionStatus processResponse(Packet respPacket) {
		switch(mTask){
		case TSK_SYN_BLACKLIST: //同步黑名单请求
			try {
				int result = synBlackListParse(respPacket);
				if (result == -2) {//取消同步
					RpmmsLog.log("blacklist cancel");
					notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_SYNC_BLACKLIST_CANCEL, ImMessageInfo.getMessage(ImMessageInfo.CODE_SYNC_BLACKLIST_CANCEL)));
					return TransactionStatus.TRANSACTION_COMPLETED;
				} else if (result == 0) {//同步参数返回之后 继续请求事物
					return TransactionStatus.TRANSACTION_CONTINUE;
				} else {//同步成功完成
					RpmmsLog.log("blacklist sync success");
					notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_SYNC_BLACKLIST_FINISH, ImMessageInfo.getMessage(ImMessageInfo.CODE_SYNC_BLACKLIST_FINISH)));
					return TransactionStatus.TRANSACTION_COMPLETED;
				}
			} catch (IOException e) {
				// A parse failure in any phase ends the whole sync with one error, and mPhase
				// stays where it was.
				e.printStackTrace();
				notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.SYNC_BLACKLIST_FAIL));
				return TransactionStatus.TRANSACTION_COMPLETED;
			}
		case TSK_PUSH_BLACKLIST: //push黑名单只有一个步骤
			return TransactionStatus.TRANSACTION_COMPLETED;
		}
		return TransactionStatus.TRANSACTION_COMPLETED;
	}

	@Override
	public TransactionStatus processResponseError(RpmmsErrorInfo errorInfo) {
		int errorCode = errorInfo.getCode();
		RpmmsLog.log("------------syn blackList error code: " + errorCode);
		switch (mTask) {
		case TSK_SYN_BLACKLIST: //同步黑名单请求出错
			// Error 201 restarts the sync as a full fetch by setting phase 1 and continuing. Any
			// other code falls through to the push case and completes without calling onError.
			int code = errorInfo.getCode();//201错误
			if (code == 201) {
				mPhase = PHASE_SEND_GET_ALL_BLACKLIST_REQUEST;//版本差异太大 重新开始请求 全部获取
				reassignTransaction(errorInfo.getPacket());
				return TransactionStatus.TRANSACTION_CONTINUE;
			}
		case TSK_PUSH_BLACKLIST://push黑名单只有一个错误步骤
			return TransactionStatus.TRANSACTION_COMPLETED;
		}
		return TransactionStatus.TRANSACTION_COMPLETED;
	}
	
	private void notifyCompletionError(ImErrorInfo error) {
		if (mCompletionCallback != null) {
			mCompletionCallback.onError(error);
		}
	}
	
	private void notifyMessage(ImMessageInfo message) {
		if(mCompletionCallback != null){
			mCompletionCallback.onMessage(message);
		}
	}

	/**
	 * 同步黑名单请求
	 * @return -2 取消, 1 同步完成, 0 继续
	 * @throws IOException
	 */
	private int synBlackListRequest() throws IOException{
		// Cancellation is checked before sending, so a cancelled sync sends no further packet.
		if(isCancel()){
			return -2;
		}
		
		switch(mPhase){
		case PHASE_SEND_GET_BLACKLIST_REQUEST: //同步黑名单请求的第一步
			RpmmsLog.log("-----------syn blackList 1 step request--------");
			doSendGetBlackList();//发送 得到黑名单列表或黑名单操作请求指令
			break;
		case PHASE_SEND_GET_ALL_BLACKLIST_REQUEST: //同步黑名单请求的第二步
			RpmmsLog.log("-----------syn blackList 2 step request---------");
			Packet respPacket = IMProtocol.getInstance().getBlackListGetAll();//发送 得到黑名单列表指令
			sendPacket(respPacket);
			break;
		case PHASE_SEND_APPLYMODIFY_BLACKLIST_REQUEST: //同步黑名单请求的第三步
			RpmmsLog.log("-----------syn blackList 3 step request-----------");
			// With no pending local changes, the sync is already complete, so 1 is returned
			// without waiting for a reply.
			int result = doSendApplyModifyBlackList();//发送 黑名单操作确认请求
			if(result == -1){
				RpmmsLog.log("no difference of blackList upload");//没有需要上传的黑名单操作列表 同步成功完成
				return 1;
			}
			break;
		}
		return 0;
	}
	
	/**
	 * 同步黑名单请求 解析
	 * @param respPacket
	 * @return -2 取消, 1 同步完成, 0 继续
	 * @throws IOException
	 */
	private int synBlackListParse(Packet respPacket) throws IOException{
		switch(mPhase){
		case PHASE_SEND_GET_BLACKLIST_REQUEST: //同步黑名单请求的第一步
			if(isCancel()){
				return -2;
			}
			RpmmsLog.log("-----------syn blackList 1 step parse--------");
			List<BlackList> blackListList = new LinkedList<BlackList>();
			// The reply may be a full list or a list of changes; either way it fills blackListList
			// and yields the new version, which is stored before merging.
			long version = IMProtocol.getInstance().parseBlackListGetAllOrBlackListGetModify(
				respPacket, blackListList);//得到黑名单列表或黑名单操作列表
			RpmmsContactListManager.setBlackListVersion(context, version, getUserId());//同步版本号
			// Entries other than deletes are set to BLACKLIST_ADD, so mergeBlackList only sees D
			// or R from the server.
			for(int i=0; i<blackListList.size(); i++){
				if(blackListList.get(i).getOperate() != IMProtocol.BlACKLIST_DELETE){
					blackListList.get(i).setOperate(IMProtocol.BLACKLIST_ADD);//把非删除的黑名单置位R
				}
			}
			mergeBlackList(blackListList, false);
			if(isCancel()){
				return -2;
			}
			nextphase();//同步黑名单请求第二步先不用请求
			nextphase();//同步黑名单请求第三步操作
			reassignTransaction(respPacket);
			break;
		case PHASE_SEND_GET_ALL_BLACKLIST_REQUEST://同步黑名单请求第一步出错 发送全部获取的请求
			if(isCancel()){
				return -2;
			}
			RpmmsLog.log("-----------syn blackList 2 step parse--------");
			List<BlackList> blackListAll = new LinkedList<BlackList>();
			long blackListVersion = IMProtocol.getInstance().parseBlackListGetAllOrBlackListGetModify(
					respPacket, blackListAll);//得到黑名单列表
			RpmmsContactListManager.setBlackListVersion(context, blackListVersion, getUserId());//无论如何 版本号是被置位的
			// A full fetch carries no deletions, so every entry becomes an add; local rows missing
			// from the reply are left untouched, because the merge only visits reply entries.
			for(int j=0; j<blackListAll.size(); j++){
				blackListAll.get(j).setOperate(IMProtocol.BLACKLIST_ADD);//把黑名单全部置位R
			}
			mergeBlackList(blackListAll, false);
			if(isCancel()){
				return -2;
			}
			nextphase();//同步黑名单请求第三步操作
			reassignTransaction(respPacket);
			break;
		case PHASE_SEND_APPLYMODIFY_BLACKLIST_REQUEST: //同步黑名单请求的第三步
			RpmmsLog.log("-----------syn blackList 3 step parse--------");
			// Element 1 of the confirmation is stored as the new version. Local D rows are then
			// removed and all remaining rows are marked N, so a following sync has nothing to
			// upload.
			long[] longArray = IMProtocol.getInstance().parseBlackListApplyModify(respPacket);
			RpmmsContactListManager.setBlackListVersion(context, longArray[1], getUserId());//同步版本号
			RpmmsContactListManager.deleteBlackListOpIsD(context, getUserId());//把全部操作D的黑名单删除
			RpmmsContactListManager.setBlackListHaveNoOp(context, getUserId());//把黑名单操作置位N
			if(isCancel()){
				return -2;
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * 发送 获得黑名单请求
	 */
	private void doSendGetBlackList(){
		// A stored version of 0 or below requests the full list; a version such as 12 calls
		// getBlackListGetModify(12) instead.
		long version = RpmmsContactListManager.getBlackListVersion(context, getUserId());
		Packet respPacket;
		
		if(version <= 0){//没有有效版本 全部获取
			respPacket = IMProtocol.getInstance().getBlackListGetAll();//发送 得到黑名单列表指令
		}else{//按版本获取黑名单操作
			respPacket = IMProtocol.getInstance().getBlackListGetModify(version);//发送 得到黑名单操作列表指令
		}
		sendPacket(respPacket);
	}
	
	/**
	 * 发送 黑名单操作确认请求
	 * 
	 * @return -1 没有需要上传的操作, 0 已发送
	 * @throws IOException
	 */
	private int doSendApplyModifyBlackList() throws IOException {
		// query current version
		long version = RpmmsContactListManager.getBlackListVersion(context, getUserId());
		
		List<BlackList> blackList = RpmmsContactListManager.getBlackListOPIsNotN(context, getUserId());//黑名单操作列表 是N的不同步到server 
		if(blackList.size() == 0){
			return -1;
		}
		//转化为数组
		BlackList[] blackListArray = new BlackList[blackList.size()];
		blackList.toArray(blackListArray);

		// A null packet is treated like an empty list: -1 is returned and the caller reports the
		// sync as finished.
		Packet packet = IMProtocol.getInstance()
				.getBlackListApplyModify(-1, blackListArray);
		if (null == packet)
			return -1;
		sendPacket(packet);
		return 0;
	}

	/**
	 * push黑名单请求 解析
	 * @param respPacket
	 * @return 1 成功
	 */
	private int pushBlackList(Packet respPacket) throws IOException{
		switch(mPhase){
		case PHASE_REV_BLACKLIST_PUSH_RESULT://push黑名单请求回应
			LinkedList<BlackList> listBlackList = new LinkedList<BlackList>();
			// Element 0 is compared with the local version. With local 5 and pushed 7, changes
			// were missed, so a fresh sync is requested instead of merging; with local 7 or
			// higher, the pushed entries are merged.
			long blackListVersion[] = IMProtocol.getInstance().parseBlackListPushModify(respPacket, listBlackList);
			long currentBlackListVersion = RpmmsContactListManager.getBlackListVersion(context, getUserId());
			if(currentBlackListVersion < blackListVersion[0]){//push黑名单版本号出错 重新从server同步
				// This cast requires a push transaction's callback to be an
				// RpmmsContactListManager; otherwise a ClassCastException is thrown.
				RpmmsContactListManager manager = (RpmmsContactListManager)this.mCompletionCallback;
				manager.doSyncBlackList();//请求黑名单同步
			}else{
				mergeBlackList(listBlackList, true);
			}
			break;
		}
		return 1;//返回成功
	}

	/**
	 * 下一个步骤
	 */
	private void nextphase() {
		mPhase++;
	}
	
	// 操作码: 68 = 'D', 78 = 'N', 82 = 'R'
	private void mergeBlackList(List<BlackList> listBlackList, boolean isPush){
		for(int i = 0; i<listBlackList.size(); i++){
			BlackList mergeBlackList = listBlackList.get(i);
			BlackList localBlackList = RpmmsContactListManager.getBlackListByNumber(context, mergeBlackList.getNumber(), getUserId());
			if(localBlackList != null){
				if(mergeBlackList.getOperate() == IMProtocol.BlACKLIST_DELETE){//server上的黑名单操作是D
					switch(localBlackList.getOperate()){
					case BlackList.NO_OPERATE://本地黑名单操作是N
						RpmmsContactListManager.deleteBlackList(context, localBlackList.getId());//削除
						break;
					case IMProtocol.BlACKLIST_DELETE://本地黑名单操作是D
						RpmmsContactListManager.deleteBlackList(context, localBlackList.getId());//削除
						break;
					case IMProtocol.BLACKLIST_ADD://本地黑名单操作是R
						if(isPush){//push黑名单请求
							RpmmsContactListManager.deleteBlackList(context, localBlackList.getId());//削除
						}
						break;
					}
				}else if(mergeBlackList.getOperate() == IMProtocol.BLACKLIST_ADD){//server上的黑名单操作是R
					switch(localBlackList.getOperate()){
					case IMProtocol.BlACKLIST_DELETE://本地黑名单操作是D
						if(isPush){//push黑名单请求中 本地的删除操作被覆盖
							localBlackList.setOperate(BlackList.NO_OPERATE);
							RpmmsContactListManager.modifyBlackList(context, localBlackList);//黑名单操作置为N
						}
						break;
					case IMProtocol.BLACKLIST_ADD://本地黑名单操作是R
						localBlackList.setOperate(BlackList.NO_OPERATE);
						RpmmsContactListManager.modifyBlackList(context, localBlackList);//黑名单操作置为N
						break;
					}
				}
			}else{//如果本地不存在次黑名单且server上黑名单操作不是删除则增加该黑名单
				if (mergeBlackList.getOperate() == IMProtocol.BLACKLIST_ADD){
					mergeBlackList.setOperate(BlackList.NO_OPERATE);
					RpmmsContactListManager.appendBlackList(context, mergeBlackList, getUserId());
				} 
			}
		}
	}
	
	/**
	 * 判断是否是登陆状态
	 * @return
	 */
	private boolean isLogin(){
		// Any connection state other than 2 makes onTransact fail with error -301.
		if(mTransManager.getRpmmsConnection().getState() == 2){
			return true;
		}
		return false;
	}

	public void setPesponsePacket(Packet responsePacket) {
		this.responsePacket = responsePacket;
	}
}
