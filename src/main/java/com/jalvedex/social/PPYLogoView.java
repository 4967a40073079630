/*
 * Shows an image that acts as a home button, drawn with a small inset and with a badge showing the
 * user's unread notification count. init creates the paint and badge bitmap, registers the view as
 * a PPYSocial delegate, makes a click open home and starts the count request. requestFinished
 * reads notificationCnt, clamps it to 0 through 99 and sets badgeText and showBadge; onDraw draws
 * the badge only while showBadge is set. An account or session change may show the register prompt
 * and requests the count again, while the requesting flag stops a second request from starting
 * while one is pending. setPressedImage adds a touch listener that swaps the drawn image while the
 * view is pressed.
 */
package com.jalvedex.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalvedex.core.AppConfig;
import com.jalvedex.core.HttpRequest;
import com.jalvedex.core.JsonUtils;
import com.jalvedex.core.Logger;
import com.jalvedex.core.Navigator;
import com.jalvedex.core.PapayaUtils;
import com.jalvedex.core.ReflectUtil;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.UserSession;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYLogoView extends ImageView implements HttpRequest.RequestCallback, PPYSocial.Delegate {

    /**
     * The drawable that onDraw paints. The touch listener swaps in the pressed drawable, and the
     * setImage overrides reset it to the view's own drawable.
     */
    private Drawable currentDrawable = null;
    private Drawable pressedDrawable = null;
    /**
     * Half the side of the square badge, so the badge is 2 * badgePadding pixels wide; the
     * two-argument constructor scales it with rp(12).
     */
    private int badgePadding = 12;
    private int textSize = 12;
    private Paint paint;
    /**
     * Set when a request starts and cleared by both requestFinished and requestFailed.
     */
    private boolean requesting = false;
    private Bitmap bitmap = null;
    private boolean showBadge = false;
    private int count = 0;
    private String badgeText = "1";
    private Context context;

    public PPYLogoView(Context context)  {
        super(context);
        this.context = context;
        init();
    }

    public PPYLogoView(Context context, AttributeSet attributes)  {
        super(context, attributes);
        this.context = context;
        // The image comes from the XML attributes, so onDraw can paint it from the start.
        currentDrawable = this.getDrawable();

        currentDrawable.getBounds();
        ((BitmapDrawable)this.getDrawable()).getBitmap();
        badgePadding = PapayaUtils.rp(12);
        textSize = PapayaUtils.rp(12);
        init();
    }

    public PPYLogoView(Context context, AttributeSet attributes, int defStyle)  {
        super(context, attributes, defStyle);
        this.context = context;
        currentDrawable = this.getDrawable();
    }

    private void drawBitmap(Canvas canvas) {
        // Draws the badge at the top-right corner. For example, width 100 and badgePadding 12 give
        // Rect(76, 0, 100, 24).
        canvas.drawBitmap(bitmap, null, new RectF(new Rect(getWidth() - badgePadding * 2, 0, getWidth(), badgePadding * 2)), paint);
    }

    private void drawText(Canvas canvas) {
        paint.setTextSize(textSize);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        android.graphics.Paint.FontMetrics fm = paint.getFontMetrics();
        // Baseline offset that centers the text vertically. For example, top -11 and bottom 3 give
        // 14 / 2 - 3 = 4, so the baseline is 4 + 12 - 1 = 15, near the badge's center at 12.
        int y = (int)(Math.ceil(fm.bottom - fm.top) / 2.0D - fm.bottom);
        // With center alignment, an x of width minus badgePadding puts the text in the middle of
        // the badge square.
        canvas.drawText(badgeText, getWidth() - badgePadding, y + badgePadding - 1, paint);
    }

    private void init() {
        paint = new Paint();
        bitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.drawableID("banner_notification"));
        // Registering here is what lets onAccountChanged and onSessionUpdated reach this view.
        PPYSocial.addDelegate(PPYLogoView.this);
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                Navigator.openPRIALink(getContext(), "static_home", "home");
            }
        });
        startRequest();
    }

    /**
     * Returning false from the listener leaves click handling in place, so a press both changes
     * the image and still opens home.
     */
    private void setPress() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the click listener still receive the event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    currentDrawable = pressedDrawable;
                    invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    currentDrawable = getDrawable();
                    invalidate();
                }
                return false;
            }
        });
    }

    private void showRegister() {
        int initializedTimes = SocialManager.getInstance().initializedTimes;
        Logger.d("times = " + initializedTimes);
        // Shown on the 5th initialization and on every positive multiple of 10, for example 5, 10
        // and 30 but not 15.
        if (initializedTimes == 5 || (initializedTimes % 10 == 0 && initializedTimes > 0))
            PapayaUtils.showRegister(context, 1, true);
    }

    private void startRequest() {
        // Nothing is sent while the user is not connected or while a request is pending; the uid
        // goes in the query.
        if (UserSession.getInstance().isConnected()) {
            String logoViewUrl = AppConfig.socialUrlString + "getunread_Notifications_amt?uid=" + PPYSession.getInstance().getUID();
            if (requesting == false){
                HttpRequest httpRequest = new HttpRequest(JsonUtils.createURL(logoViewUrl), false);
                httpRequest.setDelegate(this);
                httpRequest.start(true);
                requesting = true;
            }
        }
    }

    @Override
    public void onAccountChanged(int oldUID, int newUID) {
        Logger.w("onAccountChanged!!");
        showRegister();
        startRequest();
    }

    @Override
    public void onDraw (Canvas canvas) {
        // The image is inset at the top and right by half of badgePadding, so the badge overlaps
        // its corner. For example, badgePadding 12 gives a top of 6 and a right edge of width - 6.
        currentDrawable.setBounds(0, (badgePadding * 2) * 1 / 4, getWidth() - (badgePadding * 2) * 1 / 4, getHeight());
        currentDrawable.draw(canvas);
        if (showBadge) {
            drawBitmap(canvas);
            drawText(canvas);
        }
    }

    @Override
    public void onScoreUpdated() {
    }

    @Override
    public void onSessionUpdated() {
        Logger.w("onSessionUpdated!!");
        showRegister();
        startRequest();
    }

    @Override
    public void requestFailed(HttpRequest httpRequest, int statusCode) {
        requesting = false;
        Logger.w("requestFailed statuscode = %d ", statusCode);
    }

    @Override
    public void requestFinished(HttpRequest httpRequest) {
        // Cleared first, so a new request can start even if parsing below fails.
        requesting = false;
        // The response bytes are decoded as UTF-8 before the JSON is parsed.
        String content = ReflectUtil.utf8String(httpRequest.getData(), null);
        Logger.d("finished content = %s", content);
        JSONObject jsonObject = JsonUtils.parseJsonObject(content);
        try {
            // If the key is missing, count keeps its previous value and the badge shows that
            // value.
            count = jsonObject.getInt("notificationCnt");
        } catch (JSONException e) {
            Logger.e("logo view get data from json error");
        }
        // Keeps the badge to two digits: 150 shows "99", and -3 becomes 0, which hides the badge.
        if (count > 99)
            count = 99;
        else if (count < 0)
            count = 0;
        badgeText = Integer.valueOf(count).toString();
        if(count <= 0) {
            showBadge = false;
        }
        else {
            showBadge = true;
        }
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Keeps currentDrawable in step with the image the view holds, because onDraw paints only
        // currentDrawable.
        currentDrawable = getDrawable();
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        currentDrawable = getDrawable();
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        currentDrawable = getDrawable();
        invalidate();

    }

    /**
     * Once a pressed image is set, the touch listener swaps to it on ACTION_DOWN and back on
     * ACTION_UP or ACTION_CANCEL.
     */
    public void setPressedImage(int pressedImageID) {
        InputStream inputStream = getContext().getResources().openRawResource(pressedImageID);
        pressedDrawable = new BitmapDrawable(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            // The image is already read, so a failed close changes nothing.
        }
        // The touch listener is installed only once a pressed image exists.
        setPress();
    }

    public void setPressedImage(Bitmap pressedBitmap) {
        pressedDrawable = new BitmapDrawable(pressedBitmap);
        setPress();
    }

}
