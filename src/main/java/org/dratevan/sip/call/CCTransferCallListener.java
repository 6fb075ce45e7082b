/*
 * Callbacks for a call that can be transferred. Besides CallListener's accept and refuse events,
 * it reports an incoming transfer request with its refer-to and referred-by addresses. It also
 * reports the transfer's success or failure with the message that carried that outcome, and the
 * accepting or refusing of the request.
 */
package org.dratevan.sip.call;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;

public interface CCTransferCallListener extends CallListener {

    @Override
    public void onCallAccepted(Call call, String sdp, Message resp);

    @Override
    public void onCallRefused(Call call, String reason, Message resp);

    public void onCallTransfer(CCTransferCall call,
                               NameAddress refer_to,
                               NameAddress refered_by,
                               Message refer);

    /** 转移失败 */
    public void onCallTransferFailure(CCTransferCall cctcall, String reason, Message notify);

    /** 转移成功 */
    public void onCallTransferSuccess(CCTransferCall ccxcall, Message notify);

    /** 转移拒下 */
    public void onCallTransferRefused(CCTransferCall cctcall, String reason, Message refer);

    /** 接受转移 */
    public void onCallTransferAccepted(CCTransferCall cctcall, Message refer);
}
