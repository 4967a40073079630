package com.jalvedex.social;

import org.json.JSONObject;

/**
 *  The class which defines the details of an award
 *
 */
public final class PPYSocialAward {

    /**
     * PPYSocialAward.AwardDelegate defines the callback methods
     * that receive the result of an award
     */
    public static interface AwardDelegate {

        /**
         * Triggered when the award failed
         *
         * The description of the error is contained in message
         */
        public void onAwardFailed(PPYSocialAward award, String message);

        /**
         * Triggered with the response to the award
         *
         * @param award the award which the response belongs to
         * @param orderResponse the response data
         */
        public void onAwardResponse(PPYSocialAward award, JSONObject orderResponse);
    }

    /**
     * One-way flag. cancel sets it and nothing resets it, not even setAwardDelegate.
     */
    private boolean canceled;
    private int papayas;
    private AwardDelegate awardDelegate;

    /**
     * Initializes an <code>PPYSocialAward</code> with the
     * specified papayas in it and without a delegate
     *
     * @param papayas the number of papayas to award
     */
    public PPYSocialAward(int papayas) {
        this(papayas, null);
    }

    /**
     * Initializes an <code>PPYSocialAward</code> object with the
     * specified papayas to award for and award delegate
     *
     * @param papayas the number of papayas to award
     * @param awardDelegate the delegate to receive the result
     *
     */
    public PPYSocialAward(int papayas, AwardDelegate awardDelegate) {
        canceled = false;
        // papayas is stored as given, so zero or negative values are kept.
        this.awardDelegate = awardDelegate;
        this.papayas = papayas;
    }

    /**
     * Cancels the award
     */
    public final void cancel() {
        canceled = true;
        // Dropping the delegate means getAwardDelegate returns null after a cancel, unless a new
        // delegate is set.
        awardDelegate = null;
    }

    /**
     * Give the award delegate of this award
     * @return the current award delegate
     */
    public final AwardDelegate getAwardDelegate() {
        return awardDelegate;
    }

    /**
     * Give the number of papayas in this award
     * @return the number of papayas
     */
    public final int getPapayas() {
        return papayas;
    }

    /**
     * Check whether the award has been canceled.
     * @return true if this award has been canceled.
     */
    public final boolean isCanceled() {
        return canceled;
    }

   /**
    * Sets a delegate for this award.
    *
    * @param delegate
    *            A delegate to receive a request related event such as success or failure.
    * @return self
    */
    public final PPYSocialAward setAwardDelegate(AwardDelegate delegate) {
        awardDelegate = delegate;
        return this;
    }

    /**
     * Set a new number of papayas for this award
     * @param papayas the new number of papayas
     */
    public final void setPapayas(int papayas) {
        this.papayas = papayas;
    }
}
