/*
 * Runs a full-screen back-camera screen. After OpenCV is ready and the preview surface exists, it
 * loads a TensorFlow Lite detector and opens the camera through Camera2Manager. Preview frames, at
 * most one per second, are scaled into a 300x300 bitmap and detected on a background "inference"
 * thread, and kept boxes are drawn by MultiBoxTracker on the overlay; some labels also show a
 * tappable card that returns "skip" to the caller. A capture plays a Canny-edge reveal animation,
 * saves the picture, uploads it and posts its URL with classify to the ai/pic service. It then
 * finishes with the answer in the launching Intent, opening a follow-up page first when nextPath
 * is set.
 */
package seui.android.seuiAiCamera.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.seui.framework.extend.bean.PageBean;
import app.seui.framework.extend.module.seuiPage;
import app.seui.framework.extend.utils.BitmapUtils;
import app.seui.framework.extend.utils.LogUtils;
import app.seui.framework.extend.view.camera.OverlayView;
import app.seui.framework.ui.seui_2;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

import seui.android.seuiAiCamera.R;
import seui.android.seuiAiCamera.adapter.CustomAdpater;
import seui.android.seuiAiCamera.anim.AnimUtils;
import seui.android.seuiAiCamera.callback.CameraResultCallback;
import seui.android.seuiAiCamera.callback.SaveBitmapListener;
import seui.android.seuiAiCamera.env.ImageUtils;
import seui.android.seuiAiCamera.tflite.Detector;
import seui.android.seuiAiCamera.tflite.TFLiteObjectDetectionAPIModel;
import seui.android.seuiAiCamera.tracking.MultiBoxTracker;
import seui.android.seuiAiCamera.util.CannyUtils;
import seui.android.seuiAiCamera.util.SaveBitmapUtils;
import seui.android.seuiAiCamera.util.ScreenUtil;
import seui.android.seuiAiCamera.util.TensorFlowUtil;
import seui.android.seuiAiCamera.view.AutoFitTexture;
import seui.android.seuiAiCamera.view.CenterLayoutManager;
import seui.android.seuiAiCamera.view.FrameLayoutWithHole;
import seui.android.seuiAiCamera.view.GalleryItemDecoration;
import seui.android.seuiAiCamera.view.ScanBorderView;

public class AIActivity extends AppCompatActivity {

    private boolean supportCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private AutoFitTexture mTexture;
    private ImageView mFinish;
    private ImageView mCapture;
    private RecyclerView mBottomView;
    /**
     * The first and last entries are empty, so the three real tabs sit at positions 1 to 3. Only
     * positions 2 and 3 switch mode in the click handler, and initBottomTab starts on one of them.
     */
    private final String[] tabs = {"","扫码", "拍照分类", "分类检测",""};
    private List<String> mTabList = new ArrayList<>();
    private ImageView mCannyView;
    private ImageView mScanView;
    /**
     * File path handed back by SaveBitmapUtils. It is returned to the caller and the follow-up
     * page as img_path.
     */
    private String mPath;
    private Bitmap mResultBitmap;
    private Bitmap mCannyBitmap;
    /**
     * Drives the clip reveal of the edge image and is cancelled in onStop. A later capture
     * replaces the reference with a new Timer.
     */
    private Timer timer;
    /**
     * An empty value means finish with a result. Otherwise its text from index 6 on names the
     * asset script of the follow-up page, so a non-empty value needs at least six characters.
     */
    private String nextPath;
    /**
     * The launching Intent, reused as the result Intent. Extras are added to it in several places
     * and are returned together by setResult.
     */
    private Intent mIntent;
    /**
     * Set by showDetectorResult: true after a LoveDonation match and false after a recycling or
     * electronics match. The card click turns it into the "love" or "recycle" type.
     */
    private boolean isCaring;


    //tensorflowlite
    private static final int TF_OD_API_INPUT_SIZE = 300;
    /**
     * Passed to TFLiteObjectDetectionAPIModel.create together with the model file, the label file
     * and the 300 pixel input size.
     */
    private static final boolean TF_OD_API_IS_QUANTIZED = true;
    private static final String TF_OD_API_MODEL_FILE = "detect.tflite";
    private static final String TF_OD_API_LABELS_FILE = "labelmap.txt";
    private Detector mDetector;
    private Bitmap croppedBitmap = null;
    private Bitmap cropCopyBitmap = null;
    /**
     * Maps a preview frame, given as height by width with a 90 degree turn, into the 300x300
     * detector input. cropToFrameTransform is its inverse and maps detection boxes back to frame
     * coordinates.
     */
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;
    private  OverlayView trackingOverlay;
    private MultiBoxTracker mTracker;
    /**
     * ARGB pixels of the latest processed preview frame, taken from TensorFlowUtil.getRgbBytes.
     */
    private int[] rgbBytes = null;
    private HandlerThread mTFLiteHandlerThread;
    private Handler mTFLiteHandler;
    private Runnable mTFLiteRunnable;
    /**
     * Minimum time in milliseconds between frames sent to onImageReader. With lastTime starting at
     * 0, the first frame always passes.
     */
    private int timeInterval = 1000;
    private long lastTime = 0;
    /**
     * Recreated for every processed frame at the image's own size, then drawn into croppedBitmap
     * through frameToCropTransform.
     */
    private Bitmap rgbFrameBitmap = null;
    private ScanBorderView mBorder;
    /**
     * Reused for every processed frame: cleared and refilled by the inference runnable, which holds
     * its lock. onImageReader holds it too while it draws croppedBitmap.
     */
    private final List<Detector.Recognition> mappedRecognitions =
            new ArrayList<Detector.Recognition>();

    //ui
    private FrameLayoutWithHole mFrameView;
    /**
     * mClassifyView is shown only in rubbish-classification mode. mDeterorView is the tappable
     * detection card filled in by showDetectorResult.
     */
    private RelativeLayout mClassifyView,mDeterorView;
    private ImageView mDetecorIcon;
    private TextView mDetecorName;
    private TextView mDetecorTips;
    /**
     * True until a capture arrives. After that showDetectorResult only hides the card, so late
     * inference results cannot bring it back.
     */
    private boolean isCheck = true;
    private RelativeLayout mRvCamera;
    private LinearLayout mKitChen;
    private LinearLayout mOther;
    private TextView mKitchenWaste;
    private TextView mOtherWaste;
    /**
     * Sent with the uploaded image URL. It starts as the "classify" extra, changeWaste overwrites
     * it, and choosing tab 2 restores it from the Intent.
     */
    private String classify;
    private LinearLayout mWaste;
    private CustomAdpater mAdpater;
    private String token;

    private Boolean aiRubbish = false;//是否是垃圾分类
    private int rubbishType = 2;//垃圾类型 1是厨余垃圾,2是其他垃圾
    private ScaleAnimation scaleAnimation;
    private ImageView mCircle;
    private TextView mTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before initBottomTab because aiRubbish picks the starting tab and
        // whether the classify panel shows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a_i);
        mIntent = getIntent();
        Bundle bundle = mIntent.getExtras();
        classify = bundle.getString("classify");
        nextPath = bundle.getString("nextPath");
        aiRubbish = bundle.getBoolean("aiRubbish");
        rubbishType = bundle.getInt("rubbishType");
        token = bundle.getString("token");
        initView();
        initBottomTab();
    }

    /**
     * Binds the views and click handlers. The capture button only asks Camera2Manager to shoot,
     * and the picture comes back through onCapture registered in openCamera.
     */
    private void initView() {
        mTexture = findViewById(R.id.main_texture);
        mFinish = findViewById(R.id.camera_finish);
        mFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mCapture = findViewById(R.id.capture);
        mCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera2Manager.getInstance().capture();
            }
        });
        mBottomView = findViewById(R.id.bottom_view);
        trackingOverlay =  findViewById(R.id.overlay_view);
        mBorder = findViewById(R.id.border);
        mCannyView = findViewById(R.id.canny_view);
        mScanView = findViewById(R.id.scan_view);
        mFrameView = findViewById(R.id.frame_view);
        mClassifyView = findViewById(R.id.classify_view);
        mRvCamera = findViewById(R.id.rv_camera);
        mKitChen = findViewById(R.id.ll_kitchen);
        mOther = findViewById(R.id.ll_other);
        // The kitchen button turns on rubbish mode and the other button turns it off. changeWaste
        // then restyles the panel and sets classify from aiRubbish.
        mKitChen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rubbishType = 1;
                aiRubbish = true;
                changeWaste();
            }
        });
        mOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rubbishType = 2;
                aiRubbish = false;
                changeWaste();

            }
        });
        mKitchenWaste = findViewById(R.id.kitchen_waste);
        mOtherWaste = findViewById(R.id.other_waste);
        mWaste = findViewById(R.id.ll_waste);
        mCircle = findViewById(R.id.bg_capture);
        mTips = findViewById(R.id.tips);
        mDeterorView = findViewById(R.id.detector_view);
        mDetecorName = findViewById(R.id.detector_tv);
        mDetecorTips = findViewById(R.id.detector_title);
        mDetecorIcon = findViewById(R.id.detector_iv);
        // Tapping the card ends the screen with status "skip". The type is "love" or "recycle"
        // depending on which label the last card showed.
        mDeterorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIntent.putExtra("status","skip");
                mIntent.putExtra("isCaring",isCaring);
                if (isCaring) {
                    mIntent.putExtra("type","love");
                }else {
                    mIntent.putExtra("type","recycle");
                }
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });
    }

    /**
     * Fills the tab list, attaches a snap helper so a tab settles in the centre, and selects tab 3
     * in rubbish mode or tab 2 otherwise. The selection is set on the adapter before it is
     * attached.
     */
    private void initBottomTab() {
        for (int i = 0; i < tabs.length; i++) {
            mTabList.add(tabs[i]);
        }
        LinearSnapHelper snapHelper=new LinearSnapHelper();
        snapHelper.attachToRecyclerView(mBottomView);
        mBottomView.addItemDecoration(new GalleryItemDecoration());
        CenterLayoutManager manager = new CenterLayoutManager(this, LinearLayoutManager.HORIZONTAL,false);
        mBottomView.setLayoutManager(manager);
        mAdpater = new CustomAdpater(mTabList,this);
        if (aiRubbish) {//垃圾分类
            changeBottomTab(3);
            mClassifyView.setVisibility(View.VISIBLE);
        }else {
            changeBottomTab(2);
            mClassifyView.setVisibility(View.GONE);
        }
        mAdpater.setListener(new CustomAdpater.setOnItemClickListener() {
            @Override
            public void onItemClick(int position, TextView textView) {
                // Only positions 2 and 3 change the mode. A tap on any other position still moves
                // the highlight through changeBottomTab below.
                switch (position) {
                    case 2:
                        aiRubbish = false;
                        // Restored from the Intent because changeWaste may have replaced it with a
                        // rubbish-mode value.
                        classify = mIntent.getStringExtra("classify");
                        mClassifyView.setVisibility(View.GONE);
                        startScaleAnimate();
                        break;
                    case 3:
                        // Rubbish mode stops the scan border pulse. Tab 2 restarts it.
                        stopScaleAnimate();
                        aiRubbish = true;
                        mClassifyView.setVisibility(View.VISIBLE);
                        changeWaste();
                        break;
                }
                changeBottomTab(position);
            }
        });
        mBottomView.setAdapter(mAdpater);
    }

    /**
     * Stores the selected index in the adapter, scrolls it toward the centre and redraws every
     * item, so the old highlight clears.
     */
    private void changeBottomTab(int position) {
        mAdpater.setmPosition(position);
        mBottomView.smoothScrollToPosition(position);
        mAdpater.notifyDataSetChanged();
    }
    /**
     * Must run after the texture has a size, which is why it is called from
     * onSurfaceTextureAvailable. On an IOException it shows a toast and finishes, and the caller
     * checks isFinishing before opening the camera.
     */
    private void initTFLite() {
        mTracker = new MultiBoxTracker(this);
        // Height and width are passed swapped with a 90 degree turn, the same frame geometry used
        // for frameToCropTransform below.
        mTracker.setFrameConfiguration(mTexture.getHeight(), mTexture.getWidth(), 90);

        try {
            mDetector =
                    TFLiteObjectDetectionAPIModel.create(
                            this,
                            TF_OD_API_MODEL_FILE,
                            TF_OD_API_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED);

            croppedBitmap =
                    Bitmap.createBitmap(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, Bitmap.Config.ARGB_8888);

            frameToCropTransform =
                    ImageUtils.getTransformationMatrix(mTexture.getHeight(), mTexture.getWidth(),
                            TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE,
                            90, false);

            cropToFrameTransform = new Matrix();
            frameToCropTransform.invert(cropToFrameTransform);

            // Each overlay redraw asks the tracker to paint its current boxes. onImageReader and
            // the inference runnable trigger redraws with postInvalidate.
            trackingOverlay.addCallback(
                    new OverlayView.DrawCallback() {
                        @Override
                        public void drawCallback(final Canvas canvas) {
                            Log.e("trackingOverlay", "drawCallback");
                            mTracker.draw(canvas);
                        }
                    });

            // A new inference thread is created each time the surface becomes available. onStop
            // quits it and clears both fields, which stops onImageReader from posting more work.
            mTFLiteHandlerThread = new HandlerThread("inference");
            mTFLiteHandlerThread.start();
            mTFLiteHandler = new Handler(mTFLiteHandlerThread.getLooper());
            startScaleAnimate();
        } catch (final IOException e) {
            e.printStackTrace();
            Log.e("detector==","Exception initializing Detector!" + e.getMessage());
            Toast toast =
                    Toast.makeText(
                            getApplicationContext(), "Detector could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }
    }

    /**
     * Reloads the pulse animation on every call and shows the scan border. stopScaleAnimate keeps
     * the last loaded instance so it can cancel it.
     */
    private void startScaleAnimate() {
        scaleAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(this,
                R.anim.view_anim_scale);
        mBorder.setVisibility(View.VISIBLE);
        mBorder.startAnimation(scaleAnimation);
    }

    /**
     * scaleAnimation is null until startScaleAnimate has run. It is also called from the inference
     * and capture callbacks, hence the view changes go through runOnUiThread.
     */
    private void stopScaleAnimate() {
        if (scaleAnimation != null) {
            scaleAnimation.cancel();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBorder.clearAnimation();
                mBorder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The two branches mirror each other. The active label gets white 16 sp text, the other 14 sp
     * at partial opacity, and the indicator slides to 0 or to 96 dp; at density 3.0 that is 288
     * pixels. The hole colour, capture ring and a one second tip change to match.
     */
    private void changeWaste() {
        float dpRatio = getResources().getDisplayMetrics().density;
        if (!aiRubbish) {
            classify = "develop";
            mKitchenWaste.setTextColor(Color.parseColor("#99FFFFFF"));
            mKitchenWaste.setTextSize(14);
            mOtherWaste.setTextColor(Color.parseColor("#FFFFFF"));
            mOtherWaste.setTextSize(16);
            AnimUtils.TransLateAnim(mWaste,0);
            mFrameView.changeBackColor("#80FFEA63");
            mFrameView.postInvalidate();
            mCircle.setBackground(getResources().getDrawable(R.drawable.other_circle));
            mTips.setText("对准室内其他垃圾垃圾桶边框");
            mTips.setVisibility(View.VISIBLE);
            // new Handler() binds to the calling thread's looper. changeWaste is reached from
            // click handlers on the main thread, so the tip is hidden there.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mTips.setVisibility(View.GONE);
                }
            }, 1000);
        }else if (aiRubbish) {
            classify = "KitchenWaste";
            mKitchenWaste.setTextColor(Color.parseColor("#FFFFFF"));
            mKitchenWaste.setTextSize(16);
            mOtherWaste.setTextColor(Color.parseColor("#99FFFFFF"));
            mOtherWaste.setTextSize(14);
            AnimUtils.TransLateAnim(mWaste, (int) (96*dpRatio));
            mFrameView.changeBackColor("#8065FEB7");
            mFrameView.postInvalidate();
            mCircle.setBackground(getResources().getDrawable(R.drawable.circle));
            mTips.setText("对准室内厨余垃圾桶边框");
            mTips.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mTips.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    /**
     * Runs on every resume. If the bundled OpenCV library loads, the callback is called straight
     * away; otherwise OpenCV is loaded asynchronously and the same callback runs when it connects.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ScreenUtil.hideStatusBar(this);
        ScreenUtil.hideNavigationBar(this);
        if (!OpenCVLoader.initDebug()) {
            Log.e("TAG", "opecv OpenCVLoader.initDebug is false");
            OpenCVLoader.initAsync("4.5.0", this, baseLoaderCallback);
        } else {
            Log.e("TAG", "opecv OpenCVLoader.initDebug is true todo managerConnect");
            baseLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Registers the surface listener. When the surface exists, the detector is loaded and the
     * camera opened, in that order.
     */
    private BaseLoaderCallback baseLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            super.onManagerConnected(status);
            mTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
                    initTFLite();
                    // initTFLite finishes the activity when the detector can't be loaded.
                    if (!isFinishing()) {
                        openCamera();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
                    // Returning false leaves the SurfaceTexture unreleased by the TextureView,
                    // which lets the existing surface be reused when the screen resumes.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
                }
            });
            // A surface kept through onStop is not reported available again.
            if (mTexture.isAvailable()) {
                mTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(mTexture.getSurfaceTexture(), mTexture.getWidth(), mTexture.getHeight());
            }
        }
    };

    private void openCamera() {
        Camera2Manager.getInstance().init(this, mTexture);
        Camera2Manager.getInstance().openCamera(CameraCharacteristics.LENS_FACING_BACK, new CameraResultCallback() {
            @Override
            public void onPreview(Image image) {
                // Drops frames that arrive within timeInterval of the last one used. With frames
                // at 0, 400 and 1000 ms after a processed frame, only the one at 1000 ms goes on.
                long now = System.currentTimeMillis();
                if (now - lastTime >= timeInterval) {
                    lastTime = now;
                    onImageReader(image);
                }
            }

            @Override
            public void onCapture(Image image) {
                Log.e("imageCapture",image.getWidth()+"X"+image.getHeight());
                // Cleared before anything else so that queued inference results can no longer show
                // the detection card.
                isCheck = false;
                stopScaleAnimate();
                // The capture hides the live overlay, card, button and tab bar on the main thread,
                // because this callback may run elsewhere.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        trackingOverlay.setVisibility(View.GONE);
                        mDeterorView.setVisibility(View.GONE);
                        mCapture.setVisibility(View.GONE);
                        mRvCamera.setVisibility(View.GONE);
                    }
                });
                onImageCapture(image);
            }

            @Override
            public void onCameraException(String errMsg) {
                Log.e("onCameraException", errMsg);
            }
        });
    }

    /**
     * Converts the frame and draws it into croppedBitmap while holding the recognitions lock, so
     * inference never reads a half-drawn crop. It then posts detection to the inference thread one
     * second later. The runnable reads croppedBitmap when it runs, not when it was posted, so it
     * uses the latest frame drawn.
     */
    private void onImageReader(Image image) {
        LogUtils.logGGQ("onImageReader 进入方法 onImageReader");
        rgbBytes = TensorFlowUtil.getRgbBytes(image);
        trackingOverlay.postInvalidate();
        synchronized (mappedRecognitions) {
            rgbFrameBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            rgbFrameBitmap.setPixels(rgbBytes, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            final Canvas canvas = new Canvas(croppedBitmap);
            canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);
        }
        mTFLiteRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mappedRecognitions) {
                    mappedRecognitions.clear();
                    final List<Detector.Recognition> results = mDetector.recognizeImage(croppedBitmap);
                    LogUtils.logGGQ("onImageAvailable 进入方法 results" + results.size());
                    for (final Detector.Recognition result : results) {
                        final RectF location = result.getLocation();
                        // Boxes are still in 300x300 crop coordinates here. A box needs confidence
                        // of at least 0.6 and a top edge in (50, 120]: top 80 passes, while top 50
                        // or 130 is dropped.
                        if (location != null && result.getConfidence() >= 0.6f && (location.top > 50 && location.top <= 120)) {
                            LogUtils.logGGQ("result====" + result.toString());
                            // mapRect rewrites the box in place into frame coordinates before it
                            // is handed to the tracker.
                            cropToFrameTransform.mapRect(location);
                            result.setLocation(location);
                            mappedRecognitions.add(result);
                            stopScaleAnimate();
                            // Recycling and electronics labels show card type 1, and donation
                            // labels show type 0. showDetectorResult splits the title on "-" and
                            // shows the second part, so these titles need a "-".
                            if (result.getTitle().contains("OnlineRecycling") || result.getTitle().contains("ElectronicProduct")) {
                                showDetectorResult(1,result.getTitle());
                            }else if (result.getTitle().contains("LoveDonation")) {
                                showDetectorResult(0,result.getTitle());
                            }
                        }
                    }
                    // No kept box this round hides the card (type 2). A non-empty round leaves the
                    // card as the last matching title set it.
                    if (mappedRecognitions.size()<=0) {
                        showDetectorResult(2,null);
                    }
                    // The tracker receives the shared list while the lock is still held, and the
                    // overlay is asked to redraw with the new boxes.
                    mTracker.trackResults(mappedRecognitions);
                    trackingOverlay.postInvalidate();
                }

            }
        };

        // The handler is null after onStop, so frames that arrive then are converted but not sent
        // for detection.
        if (mTFLiteHandler != null) {
            mTFLiteHandler.postDelayed(mTFLiteRunnable, 1000);
        }
    }

    /**
     * Keeps the full picture and its Canny edge version, starts the reveal and scan animations,
     * then saves the picture. A successful save sends {"dir":"AICamera","file":path} as JSON to
     * ossLoad.
     */
    private void onImageCapture(Image image) {
        Bitmap bitmap = BitmapUtils.image2Bitmap(image);
        mResultBitmap = bitmap;
        mCannyBitmap = CannyUtils.canny2Bitmap(bitmap);
        ChangeUI();
        SaveBitmapUtils.saveBitmap(bitmap, new SaveBitmapListener() {
            @Override
            public void onSave(String result) {
                mPath = result;
                Map<String,Object> dataMap = new HashMap<>();
                dataMap.put("dir", "AICamera");
                dataMap.put("file",result);
                JSONObject json = new JSONObject(dataMap);
                ossLoad(json.toJSONString());
            }

            @Override
            public void onError(String error) {
                Toast.makeText(AIActivity.this,"图片存储失败",Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Hands the edge image to the main thread, where it is shown and revealed by cannyAnimation
     * while the scan line runs.
     */
    private void ChangeUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("20200116====bitmap222",mCannyBitmap.getWidth()+"X"+mCannyBitmap.getHeight());
                mCannyView.setVisibility(View.VISIBLE);
                mCannyView.setImageBitmap(mCannyBitmap);
                scanAnimation();
                cannyAnimation(mCannyBitmap);
            }
        });
    }

    /**
     * Reveals the edge image from the top by raising the ClipDrawable level from 0 toward 10000.
     * The timer starts after 200 ms and ticks every 20 ms, adding 100 per tick, so a full reveal
     * takes 100 ticks, about 2 seconds. A tick that finds the level at 10000 or more sends message
     * 2, which resets it to 0 and repeats the sweep until the timer is cancelled.
     */
    private void cannyAnimation(final Bitmap bitmap) {
        final int level = 100;

        mCannyView.setVisibility(View.VISIBLE);
        Drawable bitmap1 = new BitmapDrawable(getResources(), bitmap);
        ClipDrawable drawable = new ClipDrawable(bitmap1, Gravity.TOP, ClipDrawable.VERTICAL);
        mCannyView.setImageDrawable(drawable);

        final ClipDrawable mClipDrawable= (ClipDrawable) mCannyView.getDrawable();

        // Created on the main thread because cannyAnimation runs from ChangeUI's runOnUiThread, so
        // setLevel happens there while the Timer thread only sends messages.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1)
                    mClipDrawable.setLevel(mClipDrawable.getLevel()+ level);
                else if (msg.what==2){
                    mClipDrawable.setLevel(0);
                }
            }
        };
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                int currentLevel = mClipDrawable.getLevel();
                if(currentLevel>=10000){
                    message.what = 2;
                }
                handler.sendMessage(message);
            }
        }, 200, 20);

    }

    /**
     * A translate animation that restarts every 2 seconds without end, played over the scan
     * background while the result is processed.
     */
    private void scanAnimation() {
        //加载动画
        Animation move = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_anim_translate);
        move.setDuration(2000);  //设置动画持续时间(形当于设置循环快慢)
        move.setRepeatCount(Animation.INFINITE); //设置重复次数
        move.setRepeatMode(Animation.RESTART);
        mScanView.setVisibility(View.VISIBLE);
        mScanView.setBackground(getDrawable(R.drawable.background));
        mScanView.setAnimation(move);//给当前控件设置动画
    }

    /**
     * Uploads the saved file on a new thread. A successful upload passes the returned URL with the
     * current classify to getAICamera; a failed upload ends the screen with status "fail".
     */
    private void ossLoad(final String path) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("ossLoad==========", "path======" + classify);
                seui_2 seui2 = new seui_2();
                seui2.startUpload(AIActivity.this, path, new seui_2.UploadListener() {
                    @Override
                    public void upload(String url) {
                        Map<String,Object> dataMap = new HashMap<>();
                        dataMap.put("classify", classify);
                        dataMap.put("url", url);
                        Log.e("ossLoad==========", "path======" + url);
                        getAICamera(new JSONObject(dataMap));
                    }

                    @Override
                    public void fail() {
                        Log.e("ossLoad:", "ossLoad fail");
                        mIntent.putExtra("status","fail");
                        setResult(RESULT_OK, mIntent);
                        finish();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Sends a POST to the configured serviceUrl plus "ai/pic". The headers carry the app key, a
     * timestamp in whole seconds, an MD5 signature from TensorFlowUtil, a fixed city code and the
     * token when it is non-empty; the body is the classify and URL map.
     */
    private void getAICamera(JSONObject params) {
        seui_2 seui2 = new seui_2();
        final String domain = seui2.getConfigString("serviceUrl");
        Map<String,Object> ajax = new HashMap<>();
        Map<String,Object> header = new HashMap<>();
        ajax.put("appKey","YOUR_APP_KEY");
        ajax.put("timestamp",Integer.parseInt(""+System.currentTimeMillis()/1000));
        ajax.put("sign", TensorFlowUtil.MD5("appKey="+"YOUR_APP_KEY"+"YOUR_APP_SECRET"));
        ajax.put("cityCode","110100");
        if (token.length() > 0) {
            ajax.put("token",token);
        }
        header.put("headers",new JSONObject(ajax));
        header.put("url",domain+"ai/pic");
        header.put("method","post");
        header.put("data",params);
        JSONObject request = new JSONObject(header);
        Log.e("getAICamera-bean:", header.toString());
        seui_2.ajax(this, request, new seui_2.onLoginListener() {
            @Override
            public void callBack(Map result) {
                LogUtils.logGGQ("HttpResponseParser===result:" + new JSONObject(result).toJSONString());
                Map<String, Object> dataMap = new HashMap<>();
                // Status "success" with code 200 returns status "success", img_path and the
                // response data, or {img_path} when data is null. Status "success" with another
                // code, or status "error", returns "fail". Any other status adds no status extra.
                if (new JSONObject(result).getString("status").equals("success")) {
                    JSONObject jsonObject = new JSONObject(result).getJSONObject("result");
                    if (jsonObject.getInteger("code") == 200) {
                        dataMap.put("status", "success");
                        dataMap.put("img_path",mPath);
                        dataMap.put("data", jsonObject.getJSONObject("data"));
                        mIntent.putExtra("status","success");
                        mIntent.putExtra("img_path",mPath);
                        if (jsonObject.getJSONObject("data") != null) {
                            mIntent.putExtra("data", jsonObject.getJSONObject("data").toString());
                        }else {
                            Map<String, Object> data = new HashMap<>();
                            data.put("img_path",mPath);
                            mIntent.putExtra("data", new JSONObject(data).toString());
                        }
                    } else {
                        LogUtils.logGGQ("请求失败！" + jsonObject.getString("msg"));
                        dataMap.put("status", "fail");
                        dataMap.put("img_path",mPath);
                        mIntent.putExtra("status","fail");
                    }
                } else if (new JSONObject(result).getString("status").equals("error")) {
                    LogUtils.logGGQ("网络连接失败！" + new JSONObject(result).getString("msg"));
                    dataMap.put("status", "fail");
                    dataMap.put("img_path",mPath);
                    mIntent.putExtra("status","fail");
                }
                LogUtils.logGGQ("HttpResponseParser===result:" + nextPath.length());
                // An empty nextPath ends the screen with the result Intent. Otherwise a follow-up
                // page opens with dataMap as its parameters, and the result is still set before
                // finishing.
                if (nextPath.length() <= 0) {
                    LogUtils.logGGQ("HttpResponseParser===result:" + nextPath.length());
                    setResult(RESULT_OK, mIntent);
                    finish();
                } else {
                    LogUtils.logGGQ("HttpResponseParser===result:" + nextPath.length());
                    PageBean bean = new PageBean();
                    bean.setUrl("file://assets/seui"+nextPath.substring(6)+".js");
                    bean.setPageType("app");
                    bean.setParams(dataMap);
                    bean.setPageName("aiCameraResult");
                    bean.setStatusBarType("immersion");
                    bean.setBackgroundColor("#ffffff");
                    seuiPage.openWin(AIActivity.this, bean);
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
        });

    }


    /**
     * Releases the camera, stops the reveal timer and clears any queued inference before quitting
     * its thread. Nulling the fields makes onImageReader skip posting, and the next
     * surface-available call builds a new detector, thread and camera.
     */
    @Override
    protected void onStop() {
        super.onStop();
        System.gc();
        Camera2Manager.getInstance().destory();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mTFLiteHandler != null) {
            mTFLiteHandler.removeCallbacksAndMessages(null);
            mTFLiteHandlerThread.quitSafely();
            mTFLiteHandlerThread = null;
            mTFLiteHandler = null;
        }

    }
    /**
     * Runs on the main thread. Type 0 shows the donation card and type 1 the second-hand card,
     * each only while isCheck is true, and records isCaring for the card click. Any other type, or
     * any call after a capture, hides the card.
     */
    private void showDetectorResult(int type,String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == 0 && isCheck) {
                    String[] tip = result.split("-");
                    mDeterorView.setVisibility(View.VISIBLE);
                    mDetecorIcon.setBackground(getResources().getDrawable(R.drawable.caring));
                    mDetecorName.setText("识别到"+tip[1]+"，点击进行以下操作");
                    mDetecorTips.setText("爱心捐赠");
                    isCaring = true;
                }else if (type == 1 && isCheck) {
                    String[] tip = result.split("-");
                    mDeterorView.setVisibility(View.VISIBLE);
                    mDetecorIcon.setBackground(getResources().getDrawable(R.drawable.ershou));
                    mDetecorName.setText("识别到"+tip[1]+"，点击进行以下操作");
                    mDetecorTips.setText("发布二手售卖");
                    isCaring = false;
                }else {
                    mDeterorView.setVisibility(View.GONE);
                }
            }
        });

    }
}
