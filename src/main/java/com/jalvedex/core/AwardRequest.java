/*
 * The award's papaya count is fixed into the URL when the request is built. Both completion paths
 * first check for cancellation and a delegate, so a canceled award, or one without a delegate,
 * gets no callback. A server answer ends one of three ways: an unparseable body, an "error" field,
 * or the full object passed to onAwardResponse.
 */
package com.jalvedex.core;

import com.jalvedex.social.PPYSocialAward;

import org.json.JSONObject;

/**
 * Gives the award's papayas to the user (json_award) and answers the award's delegate, unless the
 * award has been canceled meanwhile.
 */
public final class AwardRequest extends HttpRequest {
    private final PPYSocialAward award;

    public AwardRequest(PPYSocialAward award) {
        // 50 papayas, for example, give json_award?papayas=50.
        super(JsonUtils.createURL("json_award?papayas=" + award.getPapayas()), false);
        this.award = award;
    }

    @Override
    protected void onFinished() {
        PPYSocialAward.AwardDelegate delegate = award.getAwardDelegate();
        if (award.isCanceled() || delegate == null) {
            return;
        }
        JSONObject result = JsonUtils.parseJsonObject(ReflectUtil.utf8String(getData(), null));
        if (result == null) {
            delegate.onAwardFailed(award, "Invalid response");
        } else if (result.has("error")) {
            // The server's error text is passed on unchanged.
            delegate.onAwardFailed(award, result.optString("error"));
        } else {
            delegate.onAwardResponse(award, result);
        }
    }

    @Override
    protected void onFailed(int errorCode) {
        PPYSocialAward.AwardDelegate delegate = award.getAwardDelegate();
        if (!award.isCanceled() && delegate != null) {
            // Error code 5, for example, is reported as "Network error 5".
            delegate.onAwardFailed(award, "Network error " + errorCode);
        }
    }
}
