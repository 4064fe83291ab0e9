/*
 * Runs a foreground service that lays a full-screen, non-touchable overlay over other apps and
 * moves a looping 79-frame snake animation across it, optionally with a looping sound. onCreate
 * posts the notification, adds the overlay, builds the frames, sizes the image and calls
 * setSnakeRotation for the first path; both animations start 200 ms later. Each finished crossing
 * picks a new heading and calls setSnakeRotation again, so the snake keeps crossing until
 * onDestroy. width, height and speed are fixed in onCreate and read by every crossing.
 */
package studio.solrivel.snakeonscreenhissingjoke;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Random;

public class AnimalOnScreenService extends Service {

    private WindowManager mWindowManager;
    private View mFloatingView;

    /**
     * Screen size in pixels; height adds the navigation and status bar heights so the overlay
     * spans the whole physical screen.
     */
    private int width, height;

    private ImageView imageView;
    /**
     * Current heading in clockwise degrees, 0 meaning the snake moves up.
     */
    private int currDegrees;
    /**
     * Replaced by every setSnakeRotation call; callers start whichever instance is current.
     */
    private TranslateAnimation translateAnimation;
    private AnimationDrawable animationDrawable;

    private MediaPlayer mediaPlayer;

    private Handler handler;
    /**
     * Milliseconds per frame, also a factor in crossing time; speed setting 2 gives 50 - 20 = 30
     * ms.
     */
    private int speed;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        //For notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("Notification", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Oreo and above need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel id is the package name, which the builder below must use too.
            NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), "Main notifications", NotificationManager.IMPORTANCE_HIGH);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getPackageName());
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tap_to_stop))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.notification_icon_small)
                .setContentIntent(pendingIntent);

        // A service started through startForegroundService must call this soon; the id must be
        // non-zero.
        startForeground(1002, notificationBuilder.build());

        super.onCreate();

        //Inflate the floating view layout we created
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.animal_on_screen_service, null);
        imageView = mFloatingView.findViewById(R.id.image);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels + Utils.navigationBarHeight(getApplicationContext()) + Utils.statusBarHeight(getApplicationContext());

        speed = 50 - 10*Preferences.getSpeed(this);


        final WindowManager.LayoutParams params =  new WindowManager.LayoutParams();

        // TYPE_TOAST covers API 19 to 22, TYPE_APPLICATION_OVERLAY 26 and up, TYPE_SYSTEM_ALERT
        // the rest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        params.format = PixelFormat.RGBA_8888;
        // Touches and keys pass through to the apps underneath, and the window may extend past the
        // screen edges.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // The extra 50 and 180 px give 25 and 90 px margins per side, the same margins
        // setSnakeRotation uses so paths begin and end off the visible screen.
        params.width = width + 50;
        params.height = height + 180;


        mWindowManager.addView(mFloatingView, params);


        animationDrawable = new AnimationDrawable();
        animationDrawable.setOneShot(false);

        int[] drawArray = new int[] {R.drawable.snake1, R.drawable.snake2,R.drawable.snake3,R.drawable.snake4,R.drawable.snake5,R.drawable.snake6
                ,R.drawable.snake7,R.drawable.snake8,R.drawable.snake9,R.drawable.snake10,R.drawable.snake11,R.drawable.snake12,R.drawable.snake13
                ,R.drawable.snake14,R.drawable.snake15,R.drawable.snake16,R.drawable.snake17,R.drawable.snake18,R.drawable.snake19,R.drawable.snake20
                ,R.drawable.snake21,R.drawable.snake22,R.drawable.snake23,R.drawable.snake24,R.drawable.snake25,R.drawable.snake26,R.drawable.snake27
                ,R.drawable.snake28,R.drawable.snake29,R.drawable.snake30,R.drawable.snake31,R.drawable.snake32,R.drawable.snake33,R.drawable.snake34
                ,R.drawable.snake35,R.drawable.snake36,R.drawable.snake37,R.drawable.snake38,R.drawable.snake39,R.drawable.snake40,R.drawable.snake41
                ,R.drawable.snake42,R.drawable.snake43,R.drawable.snake44,R.drawable.snake45,R.drawable.snake46,R.drawable.snake47,R.drawable.snake48
                ,R.drawable.snake49,R.drawable.snake50,R.drawable.snake51,R.drawable.snake52,R.drawable.snake53,R.drawable.snake54,R.drawable.snake55
                ,R.drawable.snake56,R.drawable.snake57,R.drawable.snake58,R.drawable.snake59,R.drawable.snake60,R.drawable.snake61,R.drawable.snake62
                ,R.drawable.snake63,R.drawable.snake64,R.drawable.snake65,R.drawable.snake66,R.drawable.snake67,R.drawable.snake68,R.drawable.snake69
                ,R.drawable.snake70,R.drawable.snake71,R.drawable.snake72,R.drawable.snake73,R.drawable.snake74,R.drawable.snake75,R.drawable.snake76,R.drawable.snake77
                ,R.drawable.snake78,R.drawable.snake79};
        for (int loop = 0; loop < drawArray.length; loop++){
            Drawable drawableFrame = ContextCompat.getDrawable(this,drawArray[loop]);
            if (drawableFrame != null) {
                drawableFrame.setFilterBitmap(false);
                animationDrawable.addFrame(drawableFrame, speed);
            }
        }
        // Image width is height * (size + 2) / 20; height 2000 with size 1 gives 300 px.
        setSnakeSize(height * (Preferences.getSize(this) + 2) / 20);
        imageView.setImageDrawable(animationDrawable);


        // Must follow setSnakeSize, since path length and duration use the image's layout size.
        setSnakeRotation(0);

        // Update the layout with new LayoutParams
        mWindowManager.updateViewLayout(mFloatingView, params);

        handler = new Handler();
        handler.postDelayed(() -> {
            animationDrawable.start();
            imageView.startAnimation(translateAnimation);
        }, 200);

        if (Preferences.getSound(this)) {
            mediaPlayer = MediaPlayer.create(this, R.raw.python_sound);
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.5f,0.5f);
        }
    }

    /**
     * Makes the image four times as long as wide with the rotation pivot at its centre; 300 gives
     * 300 x 1200, pivot (150, 600).
     */
    private void setSnakeSize(int snakeSize) {
        imageView.getLayoutParams().width = snakeSize;
        imageView.getLayoutParams().height = snakeSize * 4;
        imageView.setPivotX(snakeSize/2);
        imageView.setPivotY(snakeSize*2);
    }

    /**
     * Builds a straight path through zero offset along the heading: (xStart, yStart) is where a
     * ray at that heading meets a rectangle of half-size (width/2 + 25, height/2 + 90), and the
     * path reaches half the image length beyond it at both ends.
     */
    private void setSnakeRotation(int degrees) {
        currDegrees = degrees;
        int xStart = 0;
        int yStart = 0;

        // Counterclockwise angle from +x with y up: degrees 0 gives 90 (up), 90 gives 0 (right),
        // 180 gives 270 (down).
        double alpha = Math.toRadians(360 + 90 - degrees); // angle to x axis
        imageView.setRotation(degrees);

        // Diagonals clip the ray to the rectangle edge it meets first; multiples of 90 are handled
        // apart because tan is zero or undefined.
        if (degrees % 90 != 0) {
            xStart = putToRange(width/2 + 25, (height/2 + 90) / Math.tan(alpha));
            yStart = putToRange(height/2 + 90, (width/2 + 25) * Math.tan(alpha));
            // putToRange keeps tan's sign, so these flips put the point in the heading's quadrant.
            if (Math.sin(alpha) < 0) xStart = - xStart;
            if (Math.cos(alpha) < 0) yStart = - yStart;
        } else if (degrees % 180 == 0) {
            xStart = 0;
            yStart = (int) Math.signum(Math.sin(alpha)) * (height/2 + 90);
        } else {
            yStart = 0;
            xStart = (int) Math.signum(Math.cos(alpha)) * (width/2 + 25);
        }

        // Example at 30 degrees (alpha 60), width 1080, height 2000, image 300 x 1200: xStart =
        // min(565, 1090 / 1.732) = 565, yStart = min(1090, 565 * 1.732) = 978, so xEnd = 565 + 300
        // = 865 and yEnd = 978 + 519 = 1497.
        int xEnd = xStart + (int) (imageView.getLayoutParams().height * Math.cos(alpha) / 2.0);
        int yEnd = yStart + (int) (imageView.getLayoutParams().height * Math.sin(alpha) / 2.0);

        // Screen y grows downward, so y is negated: the example runs from (-865, 1497) lower left
        // to (865, -1497) upper right.
        translateAnimation= new TranslateAnimation(-xEnd, xEnd, yEnd, -yEnd);

        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                Random random = new Random();
                // Adds 70 to 289 degrees, so the heading turns at least 70 degrees either way; 300
                // + 100 wraps to 40. This call must come first because it replaces
                // translateAnimation, which the next lines start.
                setSnakeRotation((currDegrees + random.nextInt(220)+70)%360);
                imageView.clearAnimation();
                imageView.startAnimation(translateAnimation);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Halved in integer arithmetic first; (1200 + 2000 + 180) / 2 = 1690.
        double averageHeight = (imageView.getLayoutParams().height + height + 180)/2;
        double distance = Math.hypot(xEnd, yEnd);

        // Grows with speed and path length, shrinks with image width; the example gives 700 * 30 *
        // 1729 * 2000 / (1690 * 5 * 300), about 28600 ms.
        translateAnimation.setDuration((int)  (700*speed * distance * height/(averageHeight*5*imageView.getLayoutParams().width)));
    }
    /**
     * Clamps value to [-border, border] and truncates toward zero; for example, 1234.7 with 565
     * gives 565, and -3.9 gives -3.
     */
    private int putToRange(int border, double value) {
        if (Math.abs(value) > border) {
            if (value > 0) {
                value = border;
            } else {
                value = -border;
            }
        }
        return (int) value;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        super.onDestroy();
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }
}
