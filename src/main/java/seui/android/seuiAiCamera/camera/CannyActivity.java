/*
 * Shows a back-camera preview and runs a TFLite object detector on preview frames, at most one per
 * second, on a background "inference" thread, drawing the tracked boxes on an overlay. onResume
 * loads OpenCV, and its loader callback waits for the preview surface, builds the tracker and
 * detector, starts the inference thread and opens the camera. Once the camera delivers the
 * captured photo, it is decoded, rotated and run through grayscale, blur, Canny and contour
 * filling for an animated reveal, then saved, uploaded and posted to a server with the chosen
 * category. The server reply is written onto the launching intent, which is returned as the result
 * or handed on to a follow-up page. mappedRecognitions is shared by the preview, inference and
 * capture paths, and onStop tears down the camera, the reveal timer and the inference thread.
 */
package seui.android.seuiAiCamera.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.seui.framework.extend.bean.PageBean;
import app.seui.framework.extend.module.seuiPage;
import app.seui.framework.extend.utils.BitmapUtils;
import app.seui.framework.extend.utils.ImageUtil;
import app.seui.framework.extend.utils.LogUtils;
import app.seui.framework.extend.view.camera.OverlayView;
import app.seui.framework.ui.seui_2;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import seui.android.seuiAiCamera.R;
import seui.android.seuiAiCamera.anim.AnimUtils;
import seui.android.seuiAiCamera.callback.CameraResultCallback;
import seui.android.seuiAiCamera.callback.SaveBitmapListener;
import seui.android.seuiAiCamera.env.ImageUtils;
import seui.android.seuiAiCamera.tflite.Detector;
import seui.android.seuiAiCamera.tflite.TFLiteObjectDetectionAPIModel;
import seui.android.seuiAiCamera.tracking.MultiBoxTracker;
import seui.android.seuiAiCamera.util.SaveBitmapUtils;
import seui.android.seuiAiCamera.util.ScreenUtil;
import seui.android.seuiAiCamera.util.TensorFlowUtil;
import seui.android.seuiAiCamera.view.AutoFitTexture;
import seui.android.seuiAiCamera.view.ScanBorderView;

/**
 * Handles clicks for the back button, the shutter and the two category toggles.
 */
public class CannyActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Asset names handed to TFLiteObjectDetectionAPIModel.create in initTracker.
     */
    private static final String TF_OD_API_MODEL_FILE = "detect.tflite";
    private static final String TF_OD_API_LABELS_FILE = "labelmap2.txt";
    // Minimum detection confidence to track a detection.
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;
    /**
     * True on API 21 and above; openCamera2 hides the texture view when it is false but still
     * initialises the camera manager.
     */
    private boolean supportCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Side of the square detector input: croppedBitmap is 300x300, and frameToCropTransform scales
     * each preview frame onto it.
     */
    private static final int TF_OD_API_INPUT_SIZE = 300;
    /**
     * Passed to the detector factory together with the model file and input size.
     */
    private static final boolean TF_OD_API_IS_QUANTIZED = true;
    private static final DetectorMode MODE = DetectorMode.TF_OD_API;
    private MultiBoxTracker mTracker;
    private AutoFitTexture mTexture;
    OverlayView trackingOverlay;
    private ImageView mCannyView;
    private ImageView mScanView;
    private ImageView mResultView;
    private ImageView mCapture;
    private ImageView mCameraBack;
    private ScanBorderView mBorder;
    private Detector detector;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Maps preview-frame coordinates into the 300x300 crop with a 90-degree rotation; drawn with
     * in processImage.
     */
    private Matrix frameToCropTransform;
    /**
     * Inverse of frameToCropTransform, used to move detector boxes from crop coordinates back to
     * frame coordinates before tracking.
     */
    private Matrix cropToFrameTransform;
    private ScaleAnimation scaleAnimation;

    /**
     * Rebuilt from rgbBytes for each processed frame.
     */
    private Bitmap rgbFrameBitmap = null;
    /**
     * Detector input; written in processImage and read on the inference thread, both under the
     * mappedRecognitions lock.
     */
    private Bitmap croppedBitmap = null;
    /**
     * Copy of the detector input, taken after each recognition.
     */
    private Bitmap cropCopyBitmap = null;
    private Runnable drawRunnable;
    private Timer timer;
    /**
     * ARGB pixels of the latest preview frame, overwritten on every frame, including the ones the
     * throttle skips.
     */
    private int[] rgbBytes = null;
    /**
     * Together with lastTime, this limits detection to one frame per 1000 ms: frames at 0, 400 and
     * 1000 ms after a processed frame lead to only the 1000 ms one being processed.
     */
    private int timeInterval = 1000;
    private long lastTime = 0;
    private LinearLayout mWaste, mKitChen, mOther;
    /**
     * Selects the category in changeWaste: true picks the kitchen option, false the other one.
     */
    private Boolean aiRubbish = false;
    private int rubbishType = 2;
    /**
     * The launching intent, reused as the result intent; status, img_path and data extras are
     * written onto it.
     */
    private Intent mIntent;
    private ImageView mKitchenWaste, mOtherWaste;
    /**
     * Local path of the saved capture, returned to the caller as img_path.
     */
    private String mPath;
    /**
     * Category sent to the server with the uploaded image; overwritten by changeWaste on every
     * resume and toggle.
     */
    private String classify;
    /**
     * Added as a request header only when it is non-empty.
     */
    private String token;
    /**
     * The captured, rotated photo; written on the camera callback thread and shown on the UI
     * thread after the Canny step.
     */
    private Bitmap mResultBitMap;
    /**
     * When empty, the result goes back to the caller; otherwise a page built from this path is
     * opened.
     */
    private String nextPath;
    /**
     * This list is shared between the inference thread, which fills it, and the capture path,
     * which clears it. Its lock also guards croppedBitmap.
     */
    final List<Detector.Recognition> mappedRecognitions = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canny);
        // The launching intent must carry extras, because getExtras returns null otherwise and the
        // first getString would throw; missing keys fall back to null, false or 0.
        mIntent = getIntent();
        Bundle bundle = mIntent.getExtras();
        classify = bundle.getString("classify");
        nextPath = bundle.getString("nextPath");
        aiRubbish = bundle.getBoolean("aiRubbish");
        rubbishType = bundle.getInt("rubbishType");
        token = bundle.getString("token");
        initView();
    }

    /**
     * Only the back button, the shutter and the two category rows get click listeners; mWaste is
     * the indicator that changeWaste slides.
     */
    private void initView() {
        mTexture = findViewById(R.id.main_texture);
        mResultView = findViewById(R.id.result_view);
        mCannyView = findViewById(R.id.canny_view);
        mScanView = findViewById(R.id.scan_view);
        mCameraBack = findViewById(R.id.camera_back);
        mCapture = findViewById(R.id.capture);
        mCameraBack.setOnClickListener(this);
        mCapture.setOnClickListener(this);
        trackingOverlay = findViewById(R.id.tracking_overlay);
        mWaste = findViewById(R.id.ll_waste);
        mKitChen = findViewById(R.id.ll_kitchen);
        mOther = findViewById(R.id.ll_other);
        mKitchenWaste = findViewById(R.id.kitchen_waste);
        mOtherWaste = findViewById(R.id.other_waste);
        mBorder = findViewById(R.id.border);
        mKitChen.setOnClickListener(this);
        mOther.setOnClickListener(this);
    }

    /**
     * Sets classify and the highlighted option, then slides mWaste to 0 for the other category or
     * to 96 dp for kitchen, where 96 dp at a density of 3.0 is 288 px.
     */
    private void changeWaste() {
        float density = getResources().getDisplayMetrics().density;
        if(!aiRubbish){
            classify = "develop";
            mKitchenWaste.setBackground(getResources().getDrawable(R.drawable.kitchen_normal));
            mOtherWaste.setBackground(getResources().getDrawable(R.drawable.other_select));
            AnimUtils.TransLateAnim(mWaste, 0);
        }else {
            if(aiRubbish){
                classify = "KitchenWaste";
                AnimUtils.TransLateAnim(mWaste, (int) (96 * density));
                mKitchenWaste.setBackground(getResources().getDrawable(R.drawable.kitchen_select));
                mOtherWaste.setBackground(getResources().getDrawable(R.drawable.other_normal));
            }else{
                classify = "develop";
                AnimUtils.TransLateAnim(mWaste, (int) (96 * density));
                mKitchenWaste.setBackground(getResources().getDrawable(R.drawable.kitchen_normal));
                mOtherWaste.setBackground(getResources().getDrawable(R.drawable.other_select));
            }
        }
    }

    /**
     * Runs on every resume, so after onStop has torn down the camera and thread, the loader
     * callback installs the listener and opens everything again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ScreenUtil.hideStatusBar(this);
        ScreenUtil.hideNavigationBar(this);
        changeWaste();
        // opencv初始化
        if (!OpenCVLoader.initDebug())
        {
            Log.e("TAG","opecv OpenCVLoader.initDebug is false");
            OpenCVLoader.initAsync("4.5.0", this, baseLoaderCallback);
        }
        else
        {
            Log.e("TAG","opecv OpenCVLoader.initDebug is true todo managerConnect");
            baseLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }
    /**
     * The preview is started only on SUCCESS; other statuses are left to BaseLoaderCallback's
     * default handling.
     */
    private BaseLoaderCallback baseLoaderCallback=new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(final int status) {
            switch (status) {
                case BaseLoaderCallback.SUCCESS:

                    Log.e("TAG","opecv 调用成功，可以打开预览");
                    // The camera, the inference thread and the frame listener are created only
                    // once the preview surface exists, because Camera2Manager is initialised with
                    // this texture view.
                    mTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            // openCamera2 runs initTracker before Camera2Manager.init, so the
                            // detector and transforms exist before any frame arrives.
                            openCamera2();
                            // initTracker finishes the activity when the detector can't be loaded.
                            if (isFinishing()) {
                                return;
                            }
                            // The handler must exist before openCamera, because preview frames
                            // post detection work to it through runInBackground.
                            handlerThread = new HandlerThread("inference");
                            handlerThread.start();
                            handler = new Handler(handlerThread.getLooper());
                            Camera2Manager.getInstance().openCamera(CameraCharacteristics.LENS_FACING_BACK, new CameraResultCallback() {
                                @Override
                                public void onPreview(Image image) {
                                    LogUtils.logGGQ("onImageAvailableImageReaderCallback");
                                    onImageAvailable(image);
                                }

                                @Override
                                public void onCapture(Image image) {
                                    Log.e("imageCapture","imageCapture path：");
                                    Log.e("20200116====image",image.getWidth()+"X"+image.getHeight());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Disables the shutter and removes the boxes so the
                                            // overlay doesn't show stale detections over the
                                            // photo.
                                            mCapture.setEnabled(false);
                                            mappedRecognitions.clear();
                                            trackingOverlay.postInvalidate();
                                            trackingOverlay.setVisibility(View.GONE);
                                            stopScaleAnimate();
                                        }
                                    });
                                    // The image bytes are decoded into one ARGB int per pixel,
                                    // laid out row by row with a stride equal to the image width.
                                    byte[] byteArray = ImageUtil.getBytesFromImageAsType(image, 2);
                                    int[] mRgbBuffer = ImageUtil.decodeYUV420SP(byteArray, image.getWidth(), image.getHeight());
                                    mResultBitMap = Bitmap.createBitmap(mRgbBuffer, 0, image.getWidth(),
                                            image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                                    // Rotated by 90 degrees before both the Canny step and saving,
                                    // so the overlay and the saved file share the same
                                    // orientation.
                                    mResultBitMap = BitmapUtils.rotaingImageView(90, mResultBitMap);
                                    Log.e("20200116====bitmap",mResultBitMap.getWidth()+"X"+mResultBitMap.getHeight());
                                    try {
                                        Size size = new Size(mResultBitMap.getWidth(), mResultBitMap.getHeight());
                                        // bitmapToMat reallocates the Mat as 8-bit four-channel
                                        // RGBA, so the initial type and fill only fix its size.
                                        Mat mat = new Mat(size, CvType.CV_32SC4, new Scalar(0));
                                        Utils.bitmapToMat(mResultBitMap, mat);
                                        // Cleared again on this thread as well, because the clear
                                        // posted to the UI thread above may not have run yet.
                                        mappedRecognitions.clear();
                                        mat2Gray(mat);
                                        // mat2Gray has already copied the drawn result into its
                                        // own bitmap, so the native memory can be freed here.
                                        mat.release();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e("setImageReaderListener",e.getMessage());
                                    }
                                    Log.e("20200116====bitmap2",mResultBitMap.getWidth()+"X"+mResultBitMap.getHeight());
                                    // On success, the local path is uploaded under the "AICamera"
                                    // directory; on failure only a toast is shown, and no upload
                                    // or result follows.
                                    SaveBitmapUtils.saveBitmap(mResultBitMap, new SaveBitmapListener() {
                                        @Override
                                        public void onSave(String path) {
                                            mPath = path;
                                            Map<String, Object> bean = new HashMap<>();
                                            bean.put("dir", "AICamera");
                                            bean.put("file", path);
                                            ossLoad(new JSONObject(bean).toJSONString());
                                        }

                                        @Override
                                        public void onError(String message) {
                                            Toast.makeText(CannyActivity.this, "图片存储失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onCameraException(String errMsg) {
                                    Log.e("onCameraException", errMsg);
                                }
                            });

                            // The corner animation runs until the first confident detection or a
                            // capture stops it.
                            startScaleAnimate();
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            // Returning false tells TextureView not to release the SurfaceTexture
                            // itself.
                            return false;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                        }
                    });
                    // A surface kept through onStop is not reported available again.
                    if (mTexture.isAvailable()) {
                        mTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(mTexture.getSurfaceTexture(), mTexture.getWidth(), mTexture.getHeight());
                    }
                    break;

                default:
                    // Non-success statuses get the base class behaviour.
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Releases the camera first so no more preview or capture callbacks arrive during the rest
        // of the teardown.
        Camera2Manager.getInstance().destory();
        if(timer != null){
            // Stops the Canny reveal loop started in cannyAnimation.
            timer.cancel();
            timer = null;
        }
        // quitSafely stops the looper after messages that are already due. Detection runnables
        // still waiting on their 1000 ms delay are discarded, and removeCallbacksAndMessages
        // clears the rest. join then waits until no detection can still be running before the
        // fields are nulled. They are null when the preview surface never became available.
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handler.removeCallbacksAndMessages(null);
            try{
                handlerThread.join();
                handlerThread = null;
                handler = null;
            } catch (final Exception e) {
                Log.e("handlerThread","Exception!");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only requests a collection after the activity is destroyed.
        System.gc();
    }

    /**
     * 默认的加载方法
     **/
    private enum DetectorMode {
        TF_OD_API;
    }
    @Override
    public void onClick(View v) {
        // The shutter only asks the camera to capture; the photo arrives later in the onCapture
        // callback.
        int viewID = v.getId();
        if (viewID == R.id.camera_back) {
            finish();
        } else if (viewID == R.id.capture) {
            Camera2Manager.getInstance().capture();
        } else if (viewID == R.id.ll_kitchen) {
            // Kitchen sets aiRubbish true, so changeWaste picks "KitchenWaste"; the other option
            // sets it false and picks "develop".
            rubbishType = 1;
            aiRubbish = true;
            changeWaste();
        } else if (viewID == R.id.ll_other) {
            rubbishType = 2;
            aiRubbish = false;
            changeWaste();
        }
    }
    private void openCamera2() {

        if (supportCamera)
            mTexture.setVisibility(View.VISIBLE);
        else
            mTexture.setVisibility(View.GONE);

        // The tracker and detector must be built before the camera is initialised on the same
        // texture.
        initTracker();
        Camera2Manager.getInstance().init(CannyActivity.this,  mTexture);
    }

    /**
     * 四个角的放大缩小动画
     */

    private void startScaleAnimate() {
        //加载动画
        scaleAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(this, R.anim.view_anim_scale);
        //动画启动
        mBorder.setVisibility(View.VISIBLE);
        mBorder.startAnimation(scaleAnimation);
    }

    /**
     * Called from the inference and camera threads: cancel runs on the calling thread, while the
     * view changes are posted to the UI thread; repeated calls only hide the border again.
     */
    private void stopScaleAnimate() {
        scaleAnimation.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBorder.clearAnimation();
                mBorder.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 初始化跟踪器
     */
    private void initTracker() {
        Log.e("detector==",mTexture.getWidth()+"x"+mTexture.getHeight());
        mTracker = new MultiBoxTracker(this);
        // Texture height and width are passed swapped, with a 90-degree rotation, the same order
        // used for frameToCropTransform below, so the tracker and the crop agree on frame size.
        mTracker.setFrameConfiguration(mTexture.getHeight(), mTexture.getWidth(), 90);
        try {
            detector = TFLiteObjectDetectionAPIModel.create(
                            this,
                            TF_OD_API_MODEL_FILE,
                            TF_OD_API_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED);

        } catch (final IOException e) {
            // On failure the detector stays null and the activity finishes; the bitmap and
            // transforms below are still built.
            e.printStackTrace();
            Log.e("detector==","Exception initializing Detector!" + e.getMessage());
            Toast toast = Toast.makeText(getApplicationContext(), "Detector could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }
        int croppedWidth = TF_OD_API_INPUT_SIZE;
        int croppedHeight = TF_OD_API_INPUT_SIZE;
        // Reused for every frame; processImage draws into it instead of allocating a new one.
        croppedBitmap = Bitmap.createBitmap(croppedWidth, croppedHeight, Bitmap.Config.ARGB_8888);
        // Scales the rotated preview frame onto the 300x300 detector input.
        frameToCropTransform = ImageUtils.getTransformationMatrix(
                mTexture.getHeight(), mTexture.getWidth(),//选取预览的大小
                croppedWidth, croppedHeight,//获取到图片的转换的图片
                90, false);
        cropToFrameTransform = new Matrix();
        // Matrix.invert leaves cropToFrameTransform as identity if the forward matrix can't be
        // inverted.
        frameToCropTransform.invert(cropToFrameTransform);
        // Every postInvalidate on the overlay redraws the tracker's current boxes through this
        // callback.
        trackingOverlay.addCallback(
                new OverlayView.DrawCallback() {
                    @Override
                    public void drawCallback(final Canvas canvas) {
                        Log.e("trackingOverlay","drawCallback");
                        //绘制前，可以先用matrix.mapRect转换一下location
                        mTracker.draw(canvas);

                    }
                });
    }

    /**
     * Runs the upload on a new thread; path is the JSON string with dir and file. On success the
     * uploaded URL goes to getAICamera; on failure the status is "fail" and the activity still
     * finishes with RESULT_OK, so callers must read the status extra.
     */
    private void ossLoad(String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("ossLoad==========", "path======"+ path);
                seui_2 seui2 = new seui_2();
                seui2.startUpload(CannyActivity.this, path, new seui_2.UploadListener(){

                    @Override
                    public void upload(String path) {
                        Map<String, Object> bean = new HashMap<>();
                        bean.put("classify", classify);
                        bean.put("url", path);
                        Log.e("ossLoad==========", "path======"+ path);
                        getAICamera(new JSONObject(bean));
                    }

                    @Override
                    public void fail() {
                        Log.e("ossLoad:", "ossLoad fail");
                        mIntent.putExtra("status", "fail");
                        setResult(RESULT_OK, mIntent);
                        finish();
                    }
                });
            }
        }).start();
    }

    private void getAICamera(JSONObject bean) {
        seui_2 seui2 = new seui_2();
        // The endpoint is the configured serviceUrl followed by "ai/pic".
        String sija_uri = seui2.getConfigString("serviceUrl");
        Map<String, Object> headers = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        headers.put("appKey", "YOUR_APP_KEY");
        // Seconds rather than milliseconds, so the value stays below the int limit of 2147483647
        // that parseInt enforces.
        headers.put("timestamp", Integer.parseInt("" + System.currentTimeMillis() / 1000));
        String sign = "appKey=" + "YOUR_APP_KEY" + "YOUR_SECRET_KEY";
        // The signature is the MD5 of the fixed key string built above and does not depend on the
        // request.
        headers.put("sign", TensorFlowUtil.MD5(sign));
        headers.put("cityCode", "110100");
        // token must be non-null here; an empty string means no token header.
        if(token.length() > 0){
            headers.put("token", token);
        }
        params.put("headers", new JSONObject(headers));
        params.put("url", sija_uri + "ai/pic");
        params.put("method", "post");
        params.put("data", bean);
        JSONObject jsonData = new JSONObject(params);
        // headers carry the token and signature, so only the request data is logged
        Log.e("getAICamera-bean:", bean.toString());
        // Only status "success" with a result code of 200 gives a success result; a non-200 code
        // or status "error" gives "fail", and any other status leaves the status extra unset.
        seui_2.ajax(CannyActivity.this, jsonData, new seui_2.onLoginListener() {
            @Override
            public void callBack(Map result) {
                LogUtils.logGGQ("HttpResponseParser===result:" + new JSONObject(result).toJSONString());
                Map returnData = new HashMap<String, String>();
                if (new JSONObject(result).getString("status").equals("success")) {
                    JSONObject resultJSONObject = new JSONObject(result).getJSONObject("result");
                    if (resultJSONObject.getInteger("code") == 200) {
                        returnData.put("status", "success");
                        returnData.put("img_path", mPath);
                        returnData.put("data", resultJSONObject.getJSONObject("data"));
                        mIntent.putExtra("status", "success");
                        mIntent.putExtra("img_path", mPath);
                        // When the reply has no data object, a JSON object holding only img_path
                        // is returned as data instead.
                        if(resultJSONObject.getJSONObject("data") != null){
                            mIntent.putExtra("data", resultJSONObject.getJSONObject("data").toString());
                        }else {
                            Map<String, Object> bean = new HashMap<>();
                            bean.put("img_path", mPath);
                            mIntent.putExtra("data", new JSONObject(bean).toString());
                        }

                    } else {
                        LogUtils.logGGQ("请求失败！" + resultJSONObject.getString("msg"));
                        returnData.put("status", "fail");
                        returnData.put("img_path", mPath);
                        mIntent.putExtra("status", "fail");
                    }
                }else if(new JSONObject(result).getString("status").equals("error")){
                    LogUtils.logGGQ("网络连接失败！" + new JSONObject(result).getString("msg"));
                    returnData.put("status", "fail");
                    returnData.put("img_path", mPath);
                    mIntent.putExtra("status", "fail");
                }
                LogUtils.logGGQ("HttpResponseParser===result:" + nextPath.length());
                // nextPath must be non-null; an empty value returns the intent to the caller
                // directly.
                if(nextPath.length() <= 0){
                    LogUtils.logGGQ("HttpResponseParser===result:" + nextPath.length());
                    setResult(RESULT_OK, mIntent);
                    finish();
                }else {
                    LogUtils.logGGQ("HttpResponseParser===result:" + nextPath.length());
                    PageBean pageBean = new PageBean();
                    pageBean.setUrl("file://assets/seui" + nextPath.substring(6) + ".js");
                    pageBean.setPageType("app");
                    // The follow-up page receives the same status and img_path as the result
                    // intent, plus data on success.
                    pageBean.setParams(returnData);
                    pageBean.setPageName("aiCameraResult");
                    pageBean.setStatusBarType("immersion");
                    pageBean.setBackgroundColor("#ffffff");
                    seuiPage.openWin(CannyActivity.this, pageBean);
                    // The result is set on both branches, so the caller gets it even when a
                    // follow-up page was opened.
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
        });
    }

    /**
     *  相机缓存图像转换灰度位图处理
     * @param mat
     */
    public void mat2Gray(Mat mat){
        Log.e("setImageReaderListener","mat:" + mat.empty());
        Mat gray = new Mat();
        Mat blurred = new Mat();
        Mat edges = new Mat();
        Mat heirachy = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGRA2GRAY, 1);
        // A 3x3 kernel with sigma 5 smooths noise so that Canny reports fewer tiny edges.
        Imgproc.GaussianBlur(gray, blurred, new Size(3,3), 5);
        // Hysteresis thresholds: gradients above 200 start edges, those below 100 are dropped, and
        // those in between are kept only when connected to a strong edge.
        Imgproc.Canny(blurred, edges, 100, 200);
        // RETR_TREE keeps the full nesting hierarchy, which drawContours uses below;
        // CHAIN_APPROX_SIMPLE stores only the end points of straight runs.
        Imgproc.findContours(edges, contours, heirachy,Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE, new Point(0,0));
        if(contours.size()>0){
            // Index -1 draws all contours, thickness -1 fills them, 4 selects 4-connected lines,
            // and maxLevel 2 limits nesting depth through the hierarchy; the colour is given in
            // the Mat's RGBA channel order.
            Imgproc.drawContours(mat, contours, -1, new Scalar(155,240,250,255), -1, 4, heirachy, 2, new Point(0,0));
        }
        Bitmap cannyBitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        // matToBitmap copies the pixels, so the caller can release mat right after this method
        // returns.
        Utils.matToBitmap(mat, cannyBitmap);
        gray.release();
        blurred.release();
        edges.release();
        heirachy.release();
        // The views are touched only on the UI thread; the handler in cannyAnimation is therefore
        // created there as well.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanAnimation();
                cannyAnimation(cannyBitmap);
                Log.e("20200116====bitmap222",cannyBitmap.getWidth()+"X"+cannyBitmap.getHeight());
                mResultView.setVisibility(View.VISIBLE);
                mResultView.setImageBitmap(mResultBitMap);
            }
        });
    }

    /**
     * 扫描动画
     */
    private void scanAnimation() {
        // One sweep lasts 2000 ms and restarts endlessly; nothing in this class clears it.
        Animation smScanAni = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_anim_translate);
        smScanAni.setDuration(2000);
        smScanAni.setRepeatCount(Animation.INFINITE);
        smScanAni.setRepeatMode(Animation.RESTART);
        mScanView.setVisibility(View.VISIBLE);
        mScanView.setBackground(getDrawable(R.drawable.background));
        mScanView.setAnimation(smScanAni);
    }

    /**
     * 缓冲动画
     */
    private void cannyAnimation(Bitmap bitmap) {
        // Added to the ClipDrawable level, whose range is 0 to 10000, on each tick.
        int changeLevel = 100;
        mCannyView.setVisibility(View.VISIBLE);
        // Clipping vertically with TOP gravity keeps the top part visible, so the image is
        // revealed from the top downwards as the level rises.
        final ClipDrawable clipDrawable = new ClipDrawable(new BitmapDrawable(getResources(), bitmap), Gravity.TOP, ClipDrawable.VERTICAL);
        mCannyView.setImageDrawable(clipDrawable);
        final ClipDrawable levelDrawable = ((ClipDrawable) mCannyView.getDrawable());
        // Created on the UI thread, so setLevel runs there, while the timer thread only reads the
        // level to choose the message.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    levelDrawable.setLevel(levelDrawable.getLevel() + changeLevel);
                } else if (msg.what == 2) {
                    //每一个周期的变化
                    levelDrawable.setLevel(0);
                }
            }
        };
        // After a 200 ms delay it ticks every 20 ms: 10000 / 100 = 100 ticks, so a full reveal
        // takes 2000 ms, after which message 2 resets the level to 0 and the reveal repeats until
        // onStop cancels the timer.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                if (levelDrawable.getLevel() >= 10000) {
                    message.what = 2;
                }
                handler.sendMessage(message);
            }
        }, 200, 20);
    }

    /**
     * 相机流处理
     */
    public void onImageAvailable(final Image image) {
        try {
            LogUtils.logGGQ("onImageAvailable 进入方法 onImageAvailable");
            rgbBytes = TensorFlowUtil.getRgbBytes(image);
            long currentTime = System.currentTimeMillis();
            // lastTime starts at 0, so the first frame always passes the check.
            if (currentTime - lastTime >= timeInterval) {
                lastTime = currentTime;
                processImage(image);
            }
        } catch (Exception e) {
            LogUtils.logGGQ("onImageAvailableException!" + e.getMessage());
        }

    }

    private void processImage(final Image image) {
        LogUtils.logGGQ("onImageAvailable 进入方法 processImage");
        // Redraws the overlay with the current boxes before the new detection is queued.
        trackingOverlay.postInvalidate();
        // Drawing into croppedBitmap under the lock keeps the inference thread from reading it
        // while it is half-drawn.
        synchronized (mappedRecognitions) {
            rgbFrameBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            rgbFrameBitmap.setPixels(rgbBytes, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            final Canvas canvas = new Canvas(croppedBitmap);
            //经过变换后获取图片
            canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);
        }
        drawRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable runs 1000 ms after posting and reads croppedBitmap as it is then,
                // which is the latest frame drawn by that time.
                synchronized (mappedRecognitions) {
                    mappedRecognitions.clear();
                    final List<Detector.Recognition> results = detector.recognizeImage(croppedBitmap);
                    LogUtils.logGGQ("onImageAvailable 进入方法 results" + results.size());
                    cropCopyBitmap = Bitmap.createBitmap(croppedBitmap);
                    for (final Detector.Recognition result : results) {
                        RectF location = result.getLocation();
                        // Only boxes with a location and a confidence of at least 0.5 are kept;
                        // for example, 0.49 is dropped and 0.5 is kept.
                        if (location != null && result.getConfidence() >= MINIMUM_CONFIDENCE_TF_OD_API) {
                            // mapRect changes the RectF in place, moving it from crop space into
                            // preview-frame space before tracking.
                            cropToFrameTransform.mapRect(location);
                            result.setLocation(location);
                            mappedRecognitions.add(result);
                            // Each kept detection stops the corner animation; after the first one,
                            // further calls only hide the border again.
                            stopScaleAnimate();
                        }
                    }
                    // Called with an empty list when nothing passes the filter, which removes the
                    // old boxes.
                    mTracker.trackResults(mappedRecognitions);
                    trackingOverlay.postInvalidate();
                }
            }
        };
        //在子线程中进行识别
        runInBackground(drawRunnable);
    }
    /**
     * Synchronized on the activity; when the handler is null, before the surface exists or after
     * onStop, the work is dropped, and otherwise it runs on the inference thread after 1000 ms.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.postDelayed(r,1000);
        }
    }

}
