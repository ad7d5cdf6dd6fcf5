/*
 * Renders an app's icon into a square bitmap for a launcher grid cell and keeps it up to date.
 * bindInfo picks a source drawable, scales the shared mask to the icon size once, and calls
 * buildIcon. buildIcon swaps in a bundled icon when the launch package matches a known app;
 * otherwise it paints the app's own icon over a random gradient clipped by the mask. Calendar and
 * clock entries get the date, or a clock that reschedules itself, drawn on top. loadAd can replace
 * the icon and label with a native ad, posting the result to the UI thread through applyIcon, and
 * lastDrawable with cacheValid hold the last build until a caller clears the flag.
 */
package com.example.launcherskin.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.layout.AppItem;
import com.featuredapps.launcher.R;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class SkinIconView extends ImageView {

    /**
     * When true, extractPackageName yields an empty string, so no bundled icon is chosen and the
     * gradient background is turned off.
     */
    public boolean skipComponent;
    public Intent intent;
    public AppItem info;
    /**
     * Shared by every instance; buildIcon replaces it with a freshly seeded generator on each
     * gradient build.
     */
    public static Random r = new Random();
    /**
     * Only read by loadAd's switch, which sets it to 1 first.
     */
    public int mode = 0;
    public boolean adLoaded = false;
    public Drawable iconDrawable;
    public int iconWidth;
    public int iconHeight;
    /**
     * Set after the first bindInfo, so later calls only swap the drawable reference without
     * resizing or rebuilding the icon.
     */
    public Boolean sizeInitialized = false;

    /**
     * These hold the first views to build a calendar or clock icon; later views leave them
     * unchanged.
     */
    public static SkinIconView calendarView;
    public static SkinIconView clockView;
    /**
     * Replaced on each clock build; the ticker reschedules itself through whichever handler is
     * stored here when it runs.
     */
    public static Handler clockHandler;
    public static Runnable clockTicker;

    /**
     * loadAd stores the view's great-grandparent here, the layout that holds the label and takes
     * clicks.
     */
    public static IconLayout hostLayout;

    /**
     * lastDrawable holds the output of the last full build, and cacheValid lets buildIcon return
     * it instead of redrawing; callers clear cacheValid to force a rebuild.
     */
    public Drawable lastDrawable;
    public boolean cacheValid;

    public SkinIconView(Context context) {
        super(context);
    }

   /**
    * Requests one native ad with a 150x150 image downloaded automatically; on success it replaces
    * the title and icon and wires up impression and click reporting. The view must already sit
    * three levels deep inside an IconLayout, since both the host lookup and the click target walk
    * up three parents.
    */
   public void loadAd(final Context context, final int width, final int height, final Bitmap maskBitmap) {
        this.mode = 1;
        switch(this.mode) {
            default:
                return;
            case 1:
                final StartAppNativeAd nativeAd = new StartAppNativeAd(context);
                hostLayout = (IconLayout)getParent().getParent().getParent();
                nativeAd.loadAd(new NativeAdPreferences().setAdsNumber(1).setAutoBitmapDownload(true).setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE150X150), new AdEventListener() {
                    // A failed request leaves the current icon and label in place.
                    public void onFailedToReceiveAd(Ad ad) {
                    }

                    public void onReceiveAd(Ad ad) {
                        ArrayList<NativeAdDetails> details = nativeAd.getNativeAds();
                        // Only the first ad is used, even if the list holds more.
                        if (details.size() > 0) {
                            final NativeAdDetails adDetails = details.get(0);
                            info.title = adDetails.getTitle();
                            iconDrawable = new BitmapDrawable(context.getResources(), adDetails.getImageBitmap());

                            adLoaded = true;

                            // Clearing the flag first makes buildIcon draw the ad bitmap rather
                            // than return the cached app icon.
                            cacheValid = false;
                            buildIcon(context, width, height, maskBitmap);
                            applyIcon();

                            // Reports the impression after the icon is queued for display, then
                            // makes a tap anywhere on the host layout report a click.
                            adDetails.sendImpression(context);
                            ((IconLayout)getParent().getParent().getParent()).setOnClickListener(new OnClickListener() {
                                public void onClick(View view) {
                                    adDetails.sendClick(context);
                                }
                            });
                        }
                    }
                });
                return;
        }
    }

    /**
     * Posts to the main looper so view changes run on the UI thread even when called from an ad
     * callback. With no drawable, the view is removed from layout rather than left blank.
     */
    protected void applyIcon() {
        final SkinIconView iconView = this;
        Handler mainUIHandler = new Handler(Looper.getMainLooper());
        mainUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (iconView.iconDrawable != null) {
                    iconView.setImageDrawable(iconDrawable);
                    IconLayout parent = (IconLayout) iconView.getParent().getParent().getParent();
                    // The label lives in the great-grandparent layout and is found by R.id.label.
                    TextView labelView = (TextView) parent.findViewById(R.id.label);
                    labelView.setText(info.title);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Draws a width-by-height icon into a new ARGB_8888 bitmap and stores it in iconDrawable. It
     * reads iconDrawable, intent, skipComponent and info, so bindInfo or loadAd must set those
     * first. When maskBitmap is null there is no bleed and no masking.
     */
    public void buildIcon(Context context, int width, int height, Bitmap maskBitmap) {
        // Reuses the cached drawable when its bounds are set; a cache with empty bounds leaves
        // iconDrawable as it is and still returns.
        if (cacheValid) {
            if (!lastDrawable.getBounds().isEmpty()) {
                iconDrawable = lastDrawable;
            }
            return;
        }

        int bleedX;
        int bleedY;
        if (maskBitmap != null) {
            bleedX = (int) (0.07 * (double) width);
            bleedY = (int) (0.07 * (double) height);
        } else {
            bleedX = 0;
            bleedY = 0;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        boolean useBackgroundGradient = false;
        Drawable defaultIcon = null;
        // Empty when there is no intent, skipComponent is set, or the intent has no component; in
        // that case only the fallback branch can match.
        String packageName = extractPackageName(this.intent, this.skipComponent);

        // Substring checks run in order and the first match wins, so a package containing both
        // "calculator" and "calendar" gets the calculator icon. Only the "weather" test ignores
        // case.
        if (packageName.contains("com.facebook.katana."))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_facebook);
        else if ((packageName.contains("PeopleActivity")) || (packageName.contains("htccontacts.Browse")))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_contacts);
        else if (packageName.contains("calculator"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_calc);
        else if ((packageName.contains("DialtactsActivity")) || (packageName.contains("Dialer")))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_phone);
        else if (packageName.contains("camera"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_camera);
        else if ((packageName.contains("Gallery")) || (packageName.contains("AlbumMain")))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_photos);
        else if ((packageName.contains("ClockPackage")) || (packageName.contains("com.android.deskclock")))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_analog_clock);
        else if (packageName.contains("com.android.email"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_mail);
        else if (packageName.contains("com.google.android.maps.MapsActivity"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_maps);
        else if (packageName.contains("com.android.settings.Settings"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_settings);
        else if ((packageName.contains("android.app.music")) || (packageName.contains("MusicBrowser")))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_music);
        else if (packageName.contains("com.android.vending"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_playstore);
        else if (packageName.contains("calendar"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_calendar);
        else if ((packageName.contains("ConversationComposer")) || (packageName.contains("ui.ConversationList")))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_messages);
        else if ((packageName.contains("Memo")) || (packageName.contains("Notes")))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_notes);
        else if ((packageName.contains("myfiles")) || (packageName.contains("FileManager")))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_folder);
        else if (packageName.contains("com.google.android.apps.chrome"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_chrome);
        else if (packageName.contains("com.google.android.youtube.app"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_youtube);
        else if (packageName.contains("com.dropbox.android"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_dropbox);
        else if (packageName.contains("com.google.android.apps.docs"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_googledrive);
        else if (packageName.contains("com.instagram.android"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_instagram);
        else if (packageName.contains("android.app.video"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_videos);
        else if (packageName.contains("com.twitter.android"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_twitter);
        else if (packageName.toLowerCase(Locale.ENGLISH).contains("weather"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_weather);
        else if (packageName.contains("VoiceSearchActivity"))
            defaultIcon = context.getResources().getDrawable(R.drawable.ic_voice);
        else {
            // With no bundled icon, the app's own drawable is drawn, on a gradient only when a
            // mask is present and the component is not skipped.
            defaultIcon = iconDrawable;
            useBackgroundGradient = (maskBitmap != null) && (!skipComponent);
        }

        if (useBackgroundGradient && (!info.intent.equals("boost_widget"))) {
            // New colours are picked each time, so every uncached build of a plain app icon gets a
            // different top-to-bottom gradient.
            r = new Random();
            r.setSeed(r.nextLong());
            int topColor = Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256));
            r.setSeed(r.nextLong());
            int bottomColor = Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256));
            LinearGradient backgroundGradient = new LinearGradient(0, 0, 0, canvas.getHeight(), topColor, bottomColor,
                    Shader.TileMode.CLAMP);
            Paint rectPaint = new Paint();
            rectPaint.setShader(backgroundGradient);
            canvas.drawPaint(rectPaint);
            // Draws the icon 7% larger on each side than the canvas, so the part cut away by the
            // mask falls on icon padding. For example, width 100 gives bleedX 7 and bounds
            // -7..107.
            defaultIcon.setBounds(-bleedX, -bleedY, width+bleedX, height+bleedY);
        } else {
            // Bundled icons are already shaped, so they fill the canvas exactly with no bleed.
            defaultIcon.setBounds(0, 0, width, height);
        }
        defaultIcon.draw(canvas);

        // This depends only on useBackgroundGradient, so a "boost_widget" item, which gets no
        // gradient, is still masked.
        if (useBackgroundGradient) {
            Paint paint;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps the drawn pixels only where the mask is opaque, scaling their alpha by
            // the mask's alpha, which cuts the icon to the mask shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
            paint.setXfermode(null);
        }

        iconDrawable = new BitmapDrawable(context.getResources(), bitmap);
        iconDrawable.setBounds(0, 0, width, height);

        // Draws the weekday or month abbreviation at the top and the two-digit day below, in
        // black, into the same bitmap the icon drawable wraps. The preference defaults to month.
        if (info.intent.contains("calendar")) {
            if (calendarView == null) {
                calendarView = this;
            }

            String calendarPreference = getContext()
                    .getSharedPreferences("skin_settings", Context.MODE_PRIVATE)
                    .getString(getContext().getString(R.string.preferences_calendar_key), "value_calendar_month");
            Calendar date = Calendar.getInstance();
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
            String day = dayFormat.format(date.getTime());

            // Any preference value other than day or month leaves the top line empty.
            String topText = "";
            if (calendarPreference.equals("value_calendar_day")) {
                SimpleDateFormat weekformat = new SimpleDateFormat("E");
                topText = weekformat.format(date.getTime());
            } else if (calendarPreference.equals("value_calendar_month")) {
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
                topText = monthFormat.format(date.getTime());
            }

            float dp = getResources().getDisplayMetrics().density;
            Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The top baseline is 90% of a third of the height, and the same value is used as the
            // text size; height 96 gives 32 - 3 = 29.
            int baseline = height / 3 - (height / 3) / 10;
            paint1.setTextSize(baseline);
            Rect bounds = new Rect();
            paint1.getTextBounds(topText, 0, topText.length(), bounds);
            paint1.setColor(Color.parseColor("#000000"));
            // Centres within the width minus the bleed, so with a mask the text sits left
            // of the true centre by bleedX/2.
            canvas.drawText(topText, (width - bleedX - bounds.width()) / 2, baseline, paint1);

            // The day baseline sits 10% above the bottom, with text two-thirds as tall; height 96
            // gives baseline 87 and size 87 / 3 * 2 = 58.
            baseline = height - height / 10;
            paint1.setTextSize(baseline / 3 * 2);
            bounds = new Rect();
            paint1.getTextBounds(day, 0, day.length(), bounds);
            paint1.setColor(Color.parseColor("#000000"));
            canvas.drawText(day, (width - bleedX - bounds.width()) / 2, baseline, paint1);
        }

        // Sets up a clock face that is redrawn at each minute change, digital by default or analog
        // by preference.
        if (info.intent.equals(".*clock.*")) {
            if (clockView == null) {
                clockView = this;
            }

            final Bitmap hourHand = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.clock_h);
            final Bitmap minuteHand = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.clock_m);
            final Bitmap centerCap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.clock_middle);
            final String clockMode = getContext()
                    .getSharedPreferences("skin_settings", Context.MODE_PRIVATE)
                    .getString(getContext().getString(R.string.preferences_clock_key), "value_clock_digital");

            final String deducedIcon;
            if (clockMode.equals("value_clock_analog")) {
                deducedIcon = "ic_analog_clock";
            } else {
                deducedIcon = "ic_digital_clock";
            }

            // A change of style swaps in the matching drawable and rebuilds from scratch. The
            // nested call finds info.icon already set, draws the clock and caches it, so this call
            // returns without touching the cache fields. If loading fails, the current drawable is
            // kept and drawing goes on.
            if (info.icon != deducedIcon) {
                info.icon = deducedIcon;
                try {
                    int resId = getResources().getIdentifier(info.icon, "drawable",
                            getContext().getPackageName());
                    iconDrawable = getResources().getDrawable(resId);
                    cacheValid = false;
                    buildIcon(context, iconWidth, iconHeight, maskBitmap);
                    setImageDrawable(iconDrawable);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint1.setColor(Color.parseColor("#ffffff"));

            // dynamic drawing place
            final int finalWidth = width;
            final int finalBleedX = bleedX;
            final Canvas finalCanvas = canvas;
            final int finalHeight = height;
            final Drawable finalDefaultIcon = defaultIcon;
            final Paint finalPaint = paint1;
            // The handler runs on the home screen's main looper, so each tick draws on the UI
            // thread.
            clockHandler = new Handler(MyApplication.getInstance().homeScreen.getMainLooper());
            clockTicker = new Runnable() {
                @Override
                public void run() {
                    Calendar date = Calendar.getInstance();
                    // Clearing first stops old hands or digits from showing through; the
                    // background icon is then redrawn on every tick.
                    finalCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (clockMode.equals("value_clock_digital")) {
                        int size = finalCanvas.getHeight() / 2;
                        finalPaint.setTextSize(size);
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH mm", Locale.US);
                        String time = timeFormat.format(date.getTime());
                        Rect bounds = new Rect();
                        finalPaint.getTextBounds(time, 0, time.length(), bounds);
                        finalDefaultIcon.draw(finalCanvas);
                        // Scales the text so the time fills seven-eighths of the width; for width
                        // 96, size 48 and a measured width of 120, the size becomes 48 * 84 / 120
                        // = 33.
                        size = size * (finalWidth - finalWidth / 8) / bounds.width();
                        finalPaint.setTextSize(size);
                        finalPaint.getTextBounds(time, 0, time.length(), bounds);
                        finalCanvas.drawText(time, (finalWidth - finalBleedX - bounds.width()) / 2,
                                finalHeight / 2 + bounds.height() / 2, finalPaint);
                    } else {
                        finalDefaultIcon.draw(finalCanvas);
                        int hours = date.get(Calendar.HOUR);
                        int minutes = date.get(Calendar.MINUTE);
                        float centerX = (float) (finalCanvas.getWidth() / 2);
                        float centerY = (float) (finalCanvas.getHeight() / 2);
                        finalCanvas.save();
                        // The hand bitmaps hang down from the centre, pointing at six, so rotation
                        // is measured from six. At 3 o'clock, (3 - 6) * 30 = -90 degrees turns the
                        // hand to point right. The hour hand moves in whole 30-degree steps, with
                        // no minute offset.
                        finalCanvas.rotate((hours - 6) * 30, centerX, centerY);
                        finalCanvas.drawBitmap(hourHand, centerX - hourHand.getWidth() / 2, centerY, null);
                        finalCanvas.restore();

                        finalCanvas.save();
                        // Minutes use the same scheme at 6 degrees each, so 15 minutes gives -90
                        // degrees.
                        finalCanvas.rotate((minutes - 30) * 6, centerX, centerY);
                        finalCanvas.drawBitmap(minuteHand, centerX - minuteHand.getWidth() / 2, centerY, null);
                        finalCanvas.restore();

                        finalCanvas.drawBitmap(centerCap, centerX - centerCap.getWidth() / 2, centerY - centerCap.getHeight() / 2,
                                null);
                    }
                    // redraw again at the start of the next minute
                    int currentSecond = date.get(Calendar.SECOND);
                    // Waits for the rest of the current minute; at second 45, the next tick is
                    // 15000 ms away.
                    clockHandler.postDelayed(this, (60 - currentSecond) * 1000);
                }
            };
            clockHandler.post(clockTicker);
        }

        // Caches the finished drawable; a clock ticker keeps drawing into its bitmap after this.
        lastDrawable = iconDrawable;
        cacheValid = true;
    }

    /**
     * Returns the component's package name, or the empty string when the intent is null, skip is
     * true, or the intent has no explicit component. skip is unboxed, so it must not be null.
     */
    public static String extractPackageName(Intent intent, Boolean skip) {
        String packageName = "";
        if ((intent != null) && (!skip.booleanValue())) {
            ComponentName component = intent.getComponent();
            if (component != null) {
                return component.getPackageName();
            }
        }
        return packageName;
    }

    /**
     * Binds the item and chooses the source drawable: a named drawable resource if info.icon is
     * set, else the application's cached drawable for the package, else a fallback resource. Only
     * the first call builds the masked icon and sets it on the view.
     */
    public void bindInfo(AppItem item) {
        info = item;

        if (info.icon != null) {
            int resId = 0;
            try {
                resId = getResources().getIdentifier(info.icon, "drawable", getContext().getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            iconDrawable = getResources().getDrawable(resId);
        } else if (MyApplication.getInstance().getDrawableMap().containsKey(info.packageName)) {
            iconDrawable = MyApplication.getInstance().getDrawableMap().get(info.packageName);
        }else {
            iconDrawable = getResources().getDrawable(R.drawable.balls_00031);
        }

        if (!sizeInitialized) {
            // The side is the smaller of the dimension resource and the current iconWidth and
            // iconHeight, forced square, so those fields must be set before the first bind.
            iconWidth = iconHeight = (int) Math.min(getResources().getDimension(R.dimen.launcher_app_icon_width),
                    Math.min(iconWidth, iconHeight));
            Bitmap iconMask = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);

            // The mask is rescaled when its size differs from the icon size, and the decoded
            // original is recycled at once to free its pixels.
            if (iconWidth != iconMask.getWidth() || iconHeight != iconMask.getHeight()) {
                Bitmap originalMask = iconMask;
                iconMask = Bitmap.createScaledBitmap(iconMask, iconWidth, iconHeight, true);
                originalMask.recycle();
            }
            buildIcon(getContext(), iconWidth, iconHeight, iconMask);
            setImageDrawable(iconDrawable);
        }

        sizeInitialized = true;
    }
}
