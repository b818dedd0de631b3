/*
 * Turns a capture response into a handler call. A response whose "captured" flag is true becomes a
 * Charge passed to captureSuccessful; anything else, including a missing flag, is logged and
 * reported to captureFailed with code 473.
 */
package unnamed;

import com.ralnenor.interfaces.ValvoNixCaptureHandler;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public final
class CaptureCallback implements CardCallback {

    public CaptureCallback(ValvoNixCaptureHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void onSuccess(JSONObject capturedCharge)
    {
        if (capturedCharge.optBoolean("captured")) {
            Charge localCharge = new Charge(capturedCharge);
            handler.captureSuccessful(localCharge);
        } else {
            ErrorInfo errorInfo = new ErrorInfo("Charge not captured", 473);
            ValvoNixLogger.log(errorInfo.message);
            handler.captureFailed(errorInfo.message, errorInfo.code);
        }
    }

    @Override
    public void onFailure(String s, int i)
    {
        // Transport failures pass their message and code through unchanged.
        this.handler.captureFailed(s, i);
    }

    final ValvoNixCaptureHandler handler;
}
