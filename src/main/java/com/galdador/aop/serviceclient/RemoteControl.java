package com.galdador.aop.serviceclient;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalStateException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * The class provides remote control functions, you must initial first.
 */
public class RemoteControl {
    private static final String TAG = RemoteControl.class.getSimpleName();

    /**
     * Two header bytes (version/type/size, then request ID) come before the payload, so the
     * payload starts at index 2.
     */
    private static final int MSG_FORMAT_PAYLOAD_START_BYTE = 2;
    /**
     * A 14-byte payload fits the 4-bit size field (0..15), and with the two header bytes the full
     * frame is 16 bytes.
     */
    private static final int MSG_FORMAT_PAYLOAD_MAX_SIZE = 14;

    private static final String MESSAGE_TYPE_REQUEST_ONE_RESP = "000"; // send request and receive one response
    private static final String MESSAGE_TYPE_REQUEST_NO_RESP = "001"; // send request and doesn't receive any response
    private static final String MESSAGE_TYPE_REQUEST_HEARTBEAT_RESP = "011"; // request heart beat or send heart beat response
    private static final String MESSAGE_TYPE_REQUEST_SESSION_START = "010";  // create conversation and you will receive multiple responses
    private static final String MESSAGE_TYPE_REQUEST_SESSION_STOP = "100";  // stop conversation and you will receive multiple responses
    private static final String MESSAGE_TYPE_RESPONSE = "101";

    private static final String PREDEFINE_CMD_GET_FIRMWARE_VERSION = "0";
    private static final String PREDEFINE_CMD_CHECK_NEW_UPDATE = "1";
    private static final String PREDEFINE_CMD_INSTALL_UPDATE = "2";

    private static final int REQ_ID_START_VALUE = 0;
    /**
     * IDs are sent in one header byte, so they run from 0 to 255 and then wrap.
     */
    private static final int REQ_ID_MAX_VALUE = 255;
    private static final int DEFAULT_REQUEST_TIMEOUT = 60000;

    private MessagingApi mMessagingApi = null;
    private CcdiClient mCcdiClient = null;

    private int mCurrentReqId = REQ_ID_START_VALUE;

    /* sync request list */
    List<SyncRequest> mSyncRequestList = new ArrayList<SyncRequest>();

    /* async response list */
    List<AsyncResp> mAsyncRespList = new ArrayList<AsyncResp>();

    private enum MsgVer { V1, V2} // Message version
    private final static int FORMAT_BINARY = 2;

    /**
     * OnSend runs on the thread that called sendReqAsyncResp, OnReceive runs on a new thread for
     * each response, and OnCancel runs on the thread that called cancelAsyncResp.
     */
    public interface OnReceiveRespListener {
        // Indicates that the response was send to remote device.
        public void OnSend(int requestId, AopResponse aopResponse);
        // Indicates that cancel the request, no longer listening response.
        public void OnCancel(int requestId);
        // Indicates that received remote device response.
        public void OnReceive(int requestId, byte[] message);
        // Indicates that error occur in send request or get response procedure, show error message.
        public void OnError(int requestId, int err);
    }

    /**
     * Constructor
     * @param ccdiClient CCDI service client
     * @exception AcerCloudIllegalStateException Shows the state of the service is not correct.
     */
    public RemoteControl(CcdiClient ccdiClient) throws AcerCloudIllegalStateException{

        if(ccdiClient == null ||!ccdiClient.isBound()){
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }
        mCcdiClient = ccdiClient;
        mMessagingApi = mCcdiClient.getMessagingApi();

        // The callback routes a response to a pending async listener or a blocked sendReq by the
        // request ID in byte 1. Messages of any other type are dropped.
        mMessagingApi.registerService(new MessagingApi.MessageCallback() {
            @Override
            public void onReceive(long srcDeviceId, MessagingApi.MessageType messageType, String groupId, byte[] readMessage) {
                byte[] payLoad = null;
                if(readMessage != null){
                    // Both header bytes are needed before the type, size or request ID can be
                    // read.
                    if(readMessage.length < MSG_FORMAT_PAYLOAD_START_BYTE){
                        L.i(TAG, "Message header is incomplete, skip.");
                        return;
                    }

                    // Byte 0 is split as bit 7 = version, bits 6-4 = type, bits 3-0 = payload
                    // size. For example 0x53 = 01010011 gives version 0, type "101" (response) and
                    // size 3.
                    String byteHeader = String.format("%8s", Integer.toBinaryString(readMessage[0] & 0xFF)).replace(' ','0');
                    int msgVer = Integer.valueOf(byteHeader.substring(0,1), FORMAT_BINARY);
                    String msgType = byteHeader.substring(1, 4);
                    int payLoadSize = Integer.valueOf(byteHeader.substring(4), FORMAT_BINARY);

                    String msgText = new String(readMessage, StandardCharsets.ISO_8859_1);
                    // The size comes from the header, so a frame shorter than 2 + size is dropped
                    // rather than sliced past its end.
                    if(MSG_FORMAT_PAYLOAD_START_BYTE + payLoadSize > msgText.length()){
                        L.i(TAG, "Message is shorter than its payload size, skip.");
                        return;
                    }
                    payLoad = msgText.substring(MSG_FORMAT_PAYLOAD_START_BYTE, MSG_FORMAT_PAYLOAD_START_BYTE + payLoadSize).getBytes(StandardCharsets.ISO_8859_1);

                    String reqIdBits = String.format("%8s", Integer.toBinaryString(readMessage[1] & 0xFF)).replace(' ','0');
                    // Masking with 0xFF keeps the request ID in 0..255, the same range
                    // generateReqTaskId hands out.
                    int reqId = Integer.valueOf(reqIdBits, FORMAT_BINARY);
                    L.i(TAG, "[Profile] onReceive from:"+srcDeviceId+", req:"+readMessage[1]+", msg:"+payLoad+", header:"+byteHeader);
                    // Async listeners are checked before sync requests. An ID is only handed out
                    // when it is in neither list, so at most one entry matches.
                    synchronized(RemoteControl.this){
                        if(msgType.equals(MESSAGE_TYPE_RESPONSE)){
                            // [Callback] Async Response
                            for(int i = 0; i < mAsyncRespList.size(); i ++){
                                if(mAsyncRespList.get(i).requestId == reqId){
                                    final AsyncResp task = mAsyncRespList.get(i);
                                    final byte[] msgBody = payLoad;
                                    if(task.requestId == Integer.valueOf(reqId)){
                                        // The listener runs on its own thread so that user code does
                                        // not block message delivery. The task is unregistered at
                                        // once, so each listener gets at most one response.
                                        Thread th = new Thread(){
                                            public void run(){
                                                task.callback.OnReceive(task.requestId, msgBody);
                                            }
                                        };
                                        th.start();
                                        unregisterRespTask(task);
                                    }
                                    return;
                                }
                            }
                            // [Callback] Sync Response
                            for(int i = 0; i < mSyncRequestList.size(); i ++){
                                if(mSyncRequestList.get(i).requestId == reqId){
                                    final SyncRequest task = mSyncRequestList.get(i);
                                    final byte[] msgBody = payLoad;
                                    if(task.requestId == Integer.valueOf(reqId)){
                                        // task.thread is the worker thread that sendReq starts, and
                                        // that worker waits on its own monitor. Storing the data and
                                        // notifying under that monitor wakes the blocked sendReq.
                                        synchronized(task.thread){
                                            task.data = msgBody;
                                            task.thread.notifyAll();
                                        }
                                    }
                                    return;
                                }
                            }
                        }else{
                            L.i(TAG, "Massage was not a response type, skip.");
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }

        });
    }

    /**
     * </br>Send request and blocking until timeout and get response data.
     * @param deviceId The target Device ID.
     * @param message The date you want to send, limit the size 14 bytes. Recommended use hex value for message.
     * @param timeout request timeout in seconds, 0 waits without limit
     * @param aopResponse AOP response
     * @param response The object contain response data.
     * @return Returns 0 if successful; otherwise returns specific errorCode.
     * @throws NetworkOnMainThreadException Do not request in the main thread.
     */
    public int sendReq(long deviceId, byte[] message, int timeout, AopResponse aopResponse, RemoteResponse response){

        if(aopResponse == null || response == null || message == null || message.length > MSG_FORMAT_PAYLOAD_MAX_SIZE){
            return -10005;
        }

        // The call blocks until a response arrives or the timeout runs out, so it is refused on
        // the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new NetworkOnMainThreadException();
        }
        if(timeout<0)
            timeout = DEFAULT_REQUEST_TIMEOUT / 1000;

        final int[] result = new int[1];
        final int reqId = generateReqTaskId();
        // The timeout is given in seconds and wait() takes milliseconds. For example 5 becomes
        // 5000, and 0 means wait() with no limit.
        final int finalTimeout = timeout*1000;
        final long finalDeviceId = deviceId;
        final byte[] finalMessage = message;
        final AopResponse finalAopResponse = aopResponse;
        final SyncRequest request = new SyncRequest(reqId, null);
        Thread th = new Thread(){
            public void run(){
                byte[] readyMsg = prepareMessage(MsgVer.V1, MESSAGE_TYPE_REQUEST_ONE_RESP, reqId, finalMessage);

                L.i(TAG, "[Profile] sendReq to:"+finalDeviceId+", req:"+reqId+", msg:"+new String(finalMessage));

                result[0] = mMessagingApi.uniDirMessageSend(finalDeviceId, readyMsg, finalAopResponse);

                // The worker waits on its own monitor, which is the object the receive callback
                // notifies. It does not wait when the send failed or the response is already stored.
                synchronized(this){
                    try {
                        if(result[0] != 0 || request.data != null){
                            // nothing to wait for
                        }else if(finalTimeout == 0){
                            wait();
                        }else{
                            wait(finalTimeout);
                        }
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        try {
            // The request is registered before the worker sends, so a response that arrives
            // quickly still finds its entry.
            request.thread = th;
            registerSyncReqTask(request);
            th.start();
            th.join();

            // task.data is only read after join. A response stored before the worker began waiting
            // is still returned, as the worker then does not wait.
            synchronized(this){
                for(int i = 0; i < mSyncRequestList.size(); i ++){
                    SyncRequest task = mSyncRequestList.get(i);
                    if(task.requestId == Integer.valueOf(reqId)){
                        if(task.data == null){
                            // no response arrived before the wait ended
                            unregisterSyncReqTask(task);
                            break;
                        }
                        response.length = task.data.length;
                        // The buffer is at least 14 bytes while response.length keeps the real size.
                        // For example a 3-byte reply gives a 14-byte buffer with 11 zero bytes after
                        // it.
                        response.data = new byte[Math.max(14, response.length)];
                        System.arraycopy( task.data, 0, response.data, 0, response.length); // copy byte from offset to buffer
                        unregisterSyncReqTask(task);
                        return 0;
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A failed send returns its own error code. -10003 covers both "no response before the
        // wait ended" and an interrupted join.
        return result[0] != 0 ? result[0] : -10003;
    }

    /**
     * Send request but doesn't get any response.
     * @param deviceId The target Device ID.
     * @param message The data you want to send, limit the size 14 bytes. Recommended use hex value for message.
     * @return Returns 0 if successful; otherwise returns specific errorCode.
     */
    public int sendReqNoResp(long deviceId, byte[] message){

        // This call returns the send result from the messaging API and waits for no response.
        if(message == null || message != null && message.length > MSG_FORMAT_PAYLOAD_MAX_SIZE){
            return -10005;
        }

        final int[] result = new int[1];
        final AopResponse aopResp = new AopResponse();
        final long finalDeviceId = deviceId;
        final byte[] finalMessage = message;
        Thread th = new Thread(){
            public void run(){
                // The ID is not registered in either list, so it is free again for the next
                // request at once.
                final int reqId = generateReqTaskId();
                byte[] readyMsg = prepareMessage(MsgVer.V1, MESSAGE_TYPE_REQUEST_NO_RESP, reqId, finalMessage);

                L.i(TAG, "[Profile] sendReqNoRespTo: "+finalDeviceId+",ReqID: "+reqId+",Command:"+new String(finalMessage));
                result[0] = mMessagingApi.uniDirMessageSend(finalDeviceId, readyMsg, aopResp);
            }
        };
        th.start();
        try {
            th.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Send a request and get response by OnReceiveRespListener.
     * @param deviceId The target Device ID.
     * @param message The date you want to send, limit the size 14 bytes. Recommended use hex value for message.
     * @param onGetRespListener The object support callback interface OnReceiveResp.
     * @return Returns 0 if successful; otherwise returns specific errorCode. You will get the requestID by callback of the OnReceiveRespListener if successful.
     */
    public int sendReqAsyncResp(long deviceId, byte[] message, OnReceiveRespListener onGetRespListener){

        if(message == null || onGetRespListener == null || message != null && message.length > MSG_FORMAT_PAYLOAD_MAX_SIZE){
            return -10005;
        }

        final int[] result = new int[1];
        final int reqId = generateReqTaskId();
        final long finalDeviceId = deviceId;
        final byte[] finalMessage = message;
        final OnReceiveRespListener finalOnGetRespListener = onGetRespListener;
        final AopResponse aopResp = new AopResponse();
        Thread th = new Thread(){
            public void run(){
                byte[] readyMsg = prepareMessage(MsgVer.V1, MESSAGE_TYPE_REQUEST_ONE_RESP, reqId, finalMessage);
                // Registering before the send means a fast response is not lost. The listener
                // stays in mAsyncRespList until its response arrives or cancelAsyncResp removes
                // it, or the send fails.
                final AsyncResp task = new AsyncResp(reqId, finalOnGetRespListener);
                registerRespTask(task);

                L.i(TAG, "[Profile] sendReqAsyncResp to:"+finalDeviceId+", req:"+reqId+", msg:"+new String(finalMessage));

                result[0] = mMessagingApi.uniDirMessageSend(finalDeviceId, readyMsg, aopResp);
                if(result[0] != 0)
                    unregisterRespTask(task);
            }
        };
        try {
            th.start();
            th.join();
            // OnSend is only reported when the send itself returned 0.
            if(result[0] == 0){
                onGetRespListener.OnSend(reqId, aopResp);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0]; // return 0 or errorCode
    }

    /**
     * Cancel listening the response of the requestID.
     * @param requestId Your requestID.
     * @return Returns 0 if successful; otherwise returns specific errorCode.
     */
    public synchronized int cancelAsyncResp(long requestId){
        for(int i = 0; i < mAsyncRespList.size(); i ++){
            AsyncResp resp = mAsyncRespList.get(i);
            if(resp.requestId == requestId){
                // OnCancel is called before the listener is removed. -10011 means no listener is
                // registered for that ID, for example because its response already arrived.
                resp.callback.OnCancel(resp.requestId);
                mAsyncRespList.remove(i);
                return 0;
            }
        }
        return -10011;
    }

    /**
     * Get remote device firmware version.
     * @param deviceId The target Device ID.
     * @param fwUpdateStatus The object that receives the current firmware version.
     * @return Returns 0 if successful; otherwise returns specific errorCode.
     */
    public int getFirmwareVersion(long deviceId, FirmwareUpdateStatus fwUpdateStatus){
        final int[] reqResult = new int[1];
        if(fwUpdateStatus == null){
            // output report less parameter(s)
            reqResult[0] = -10005;
        }else{

            AopResponse aopResponse = new AopResponse();
            RemoteResponse remoteResponse = new RemoteResponse();

            // The firmware version command waits with no time limit (timeout 0).
            reqResult[0] = sendReq(deviceId, PREDEFINE_CMD_GET_FIRMWARE_VERSION.getBytes(), 0, aopResponse, remoteResponse);
            if(reqResult[0] == 0){
                String versionText = new String(remoteResponse.data);
                // The text is cut to response.length so the zero padding of the 14-byte buffer is
                // not kept.
                fwUpdateStatus.currentFirmwareVersion = versionText.substring(0, Math.min(remoteResponse.length, versionText.length()));
            }
        }
        return reqResult[0];
    }

    /**
     * To check if there is new update available.
     * @param deviceId The target Device ID.
     * @param fwUpdateStatus The object that receives the update type, download status, wait seconds and new firmware version.
     * @return Returns 0 if successful; otherwise returns specific errorCode.
     */
    public int checkIfNewUpdate(long deviceId, FirmwareUpdateStatus fwUpdateStatus){
        final int[] reqResult = new int[1];
        if(fwUpdateStatus == null){
            // output report less parameter(s)
            reqResult[0] = -10005;
        }else{
            AopResponse aopResponse = new AopResponse();
            RemoteResponse remoteResponse = new RemoteResponse();

            reqResult[0] = sendReq(deviceId, PREDEFINE_CMD_CHECK_NEW_UPDATE.getBytes(), 0, aopResponse, remoteResponse);
            if(reqResult[0] == 0){
                // The first reply byte holds bits 7-6 = update type, bit 5 = download status and
                // bits 4-0 = wait seconds (0..31). For example 0x45 = 01000101 gives type "01",
                // status "0" and 5 seconds.
                String byteHeader = String.format("%8s", Integer.toBinaryString(remoteResponse.data[0] & 0xFF)).replace(' ','0');
                fwUpdateStatus.updateType = byteHeader.substring(0, 2);
                fwUpdateStatus.downloadStatus = byteHeader.substring(2, 3);
                fwUpdateStatus.waitSeconds = Integer.valueOf(byteHeader.substring(3, 8), FORMAT_BINARY).toString();

                // The bytes after the first one are the new version text. The buffer is at least
                // 14 bytes long, so data[0] exists even for an empty reply.
                int versionLength = Math.max(0, remoteResponse.length-1);
                byte[] versionByte = new byte[versionLength];
                System.arraycopy(remoteResponse.data, 1, versionByte, 0, versionLength);
                fwUpdateStatus.newFirmwareVersion = new String(versionByte);
            }
        }
        return reqResult[0];
    }

    /**
     * After new update available and user want to install new firmware.
     * @param deviceId The target Device ID.
     * @param fwUpdateStatus The object that receives the wait seconds.
     * @return Returns 0 if successful; otherwise returns specific errorCode.
     */
    public int installUpdate(long deviceId, FirmwareUpdateStatus fwUpdateStatus){
        final int[] reqResult = new int[1];
        if(fwUpdateStatus == null){
            // output report less parameter(s)
            reqResult[0] = -10005;
        }else{
            AopResponse aopResponse = new AopResponse();
            RemoteResponse remoteResponse = new RemoteResponse();

            reqResult[0] = sendReq(deviceId, PREDEFINE_CMD_INSTALL_UPDATE.getBytes(), 0, aopResponse, remoteResponse);
            if(reqResult[0] == 0){
                String byteHeader1 = String.format("%8s", Integer.toBinaryString(remoteResponse.data[0] & 0xFF)).replace(' ','0');
                String byteHeader2 = String.format("%8s", Integer.toBinaryString(remoteResponse.data[1] & 0xFF)).replace(' ','0');
                // The first two reply bytes form a 16-bit big-endian wait time. For example 0x01
                // 0x2C gives 300 seconds.
                fwUpdateStatus.waitSeconds = Integer.valueOf(byteHeader1+byteHeader2, FORMAT_BINARY).toString();
            }
        }
        return reqResult[0];
    }

    private synchronized int generateReqTaskId(){
        // The ID is incremented before it is checked, so the first ID issued is 1. IDs still
        // pending in either list are skipped.
        do {
            mCurrentReqId += 1;
            if(mCurrentReqId == REQ_ID_MAX_VALUE + 1)
            mCurrentReqId = REQ_ID_START_VALUE;
        } while(!isTaskIdAvailable(mCurrentReqId));
        return mCurrentReqId;
    }

    private boolean isTaskIdAvailable(int Id){
        for(int i = 0; i < mAsyncRespList.size(); i ++){
            if(mAsyncRespList.get(i).requestId == Id){
                return false;
            }
        }
        for(int i = 0; i < mSyncRequestList.size(); i ++){
            if(mSyncRequestList.get(i).requestId == Id){
                return false;
            }
        }
        return true;
    }

    private synchronized void registerSyncReqTask(SyncRequest task){
        mSyncRequestList.add(task);
    }

    private synchronized void unregisterSyncReqTask(SyncRequest task){
        mSyncRequestList.remove(task);
    }

    private synchronized void registerRespTask(AsyncResp task){
        mAsyncRespList.add(task);
    }

    private synchronized void unregisterRespTask(AsyncResp task){
        mAsyncRespList.remove(task);
    }

    /**
     * Builds the frame as a bit string and converts it to bytes. For example V1, type "000", a
     * 2-byte payload and ID 5 give the header bytes 0x02 0x05.
     */
    private byte[] prepareMessage(MsgVer msgVer, String msgType, int reqId, byte[] payload){
        // [Enum Version 1bit] [Message Type 3bit] [Payload size 4bit]
        // [Request ID 8bit]
        // [Payload 0~14 byte]
        int payLoadSize = 0;
        if(payload != null){
            payLoadSize = payload.length;
        }
        String readyMsg = "";
        // The version is the enum ordinal: V1 = 0 and V2 = 1.
        readyMsg += msgVer.ordinal();
        readyMsg += msgType;
        readyMsg += String.format("%4s", Integer.toBinaryString(payLoadSize)).replace(' ','0');
        readyMsg += String.format("%8s", Integer.toBinaryString(reqId)).replace(' ','0');
        // The payload is always padded with zero bytes to 14, so the string is 16 + 112 = 128 bits
        // long.
        for(int i = 0; i < MSG_FORMAT_PAYLOAD_MAX_SIZE; i ++){
            if(i >= payLoadSize){
                readyMsg += String.format("%8s", Integer.toBinaryString(0)).replace(' ','0');
            }else{
                readyMsg += String.format("%8s", Integer.toBinaryString(payload[i] & 0xFF)).replace(' ','0');
            }
        }
        // A leading 1 bit keeps the zero bytes at the front, and its own byte is then dropped.
        return Arrays.copyOfRange(new BigInteger("1" + readyMsg, FORMAT_BINARY).toByteArray(), 1,
                MSG_FORMAT_PAYLOAD_START_BYTE + MSG_FORMAT_PAYLOAD_MAX_SIZE + 1);
    }

    private class AsyncResp{
        int requestId;
        OnReceiveRespListener callback;
        public AsyncResp(int requestId, OnReceiveRespListener callback){
            this.requestId = requestId;
            this.callback = callback;
        }
    }

    /**
     * data stays null until the receive callback stores the response payload.
     */
    private class SyncRequest{
        Thread thread;
        int requestId;
        byte[] data;
        public SyncRequest(int requestId, Thread thread){
            this.requestId = requestId;
            this.thread = thread;
        }
    }
}
