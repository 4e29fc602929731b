package com.galdador.cloudmediacorelib.service;

/** Replies and notifications of the DLNA service. */
interface IDlnaServiceCallback {
    /** command 10000 device added, 10001 device removed; deviceType bits 1 server, 2 renderer. */
    void devNotifyReceived(int command, int deviceType, int errCode);
    /** Media-server replies: 20001 prepare (total = entries found), 20000 browse and 21001 search
        (total = entries written to tableId), 22001 album art (errCode 40000 ok, 40007 failed). */
    void dmsActionPerformed(int command, int total, int tableId, String uuid, int errCode);
    /** Renderer replies (see IDlnaService); errCode 40000 is ok. */
    void dmrActionPerformed(int command, String uuid, int errCode);
}
