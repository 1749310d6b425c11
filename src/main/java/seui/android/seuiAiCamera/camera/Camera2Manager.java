/*
 * Runs one Camera2 pipeline that streams preview frames to an AutoFitTexture and, through the same
 * repeating request, to an ImageReader whose frames go to a CameraResultCallback. Calls must go
 * getInstance, then init, then openCamera; openCamera waits for the texture surface if needed,
 * picks a camera with chooseCamera, sizes the outputs in setupCameraOutputs, and opens the device.
 * mStateCallback then builds the session, previewStateCallback starts the repeating request, and
 * imageListener sends each frame to onPreview or onCapture depending on the isCapture flag that
 * capture sets. Camera, session and reader callbacks all run on backgroundHandler, and destory
 * tears everything down in reverse order.
 */
package seui.android.seuiAiCamera.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.Arrays;

import seui.android.seuiAiCamera.callback.CameraResultCallback;
import seui.android.seuiAiCamera.util.TensorFlowUtil;
import seui.android.seuiAiCamera.view.AutoFitTexture;

public class Camera2Manager {
    private static final String TAG = "CaptureManager";

    private CameraCaptureSession mCaptureSession;
    /**
     * Defaults only; openCamera overwrites both with the view's size before setupCameraOutputs
     * uses them to choose the preview size.
     */
    private int imageW = 720, imageH = 1280;
    private ImageReader mImageReader;
    private Handler backgroundHandler;
    private HandlerThread imageReaderThread;
    private CameraCharacteristics mCameraCharacteristics;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private CaptureRequest mCaptureRequest;
    private String mCameraId;
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    private Size mPreviewSize;
    private int imageFormat;
    /**
     * volatile is required by the double-checked locking in getInstance, so another thread never
     * sees a half-constructed instance.
     */
    private static volatile Camera2Manager camera2Manager;
    private Context mContext;
    private AutoFitTexture mView;
    private CameraResultCallback mCallback;
    private static String[] mCameraList;
    /**
     * Written by capture on the caller's thread and read by imageListener on the background
     * thread, so volatile makes the switch to 1 visible there; only destory sets it back to 0.
     */
    private volatile int isCapture = 0;//0:未拍照;1:确定要拍照;2:拍照完成
    private float mZoomValue = 1;


    public static Camera2Manager getInstance() {
        // The first check skips locking once the instance exists, and the second check inside the
        // lock stops two racing threads from each constructing one.
        if (camera2Manager == null) {
            synchronized (Camera2Manager.class) {
                if (camera2Manager == null) {
                    camera2Manager = new Camera2Manager();
                }
            }
        }
        return camera2Manager;
    }

    /**
     * Must run before openCamera. Each call starts a new camera thread, which destory quits.
     */
    public void init(Context context, AutoFitTexture view) {
        mView = view;
        mContext = context;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        HandlerThread cameraHandlerThread = new HandlerThread("camera2");
        cameraHandlerThread.start();

        imageReaderThread = new HandlerThread("image reader");
        imageReaderThread.start();
        // The handler is bound to the camera2 thread, and the device, session and reader callbacks
        // are all posted to it, so they run one after another on that thread.
        backgroundHandler = new Handler(cameraHandlerThread.getLooper());
    }

    /**
     * Closes the session before the device and the reader, since the session still targets the
     * reader's surface. Call init again before reopening, because the background handler is
     * cleared and its thread quit here.
     */
    public void destory() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (backgroundHandler != null) {
            // Pending messages are dropped before the looper quits, so queued frame or state
            // callbacks do not run after the reader and device fields are cleared.
            backgroundHandler.removeCallbacksAndMessages(null);
            backgroundHandler.getLooper().quitSafely();
            imageReaderThread.quitSafely();
            backgroundHandler = null;
            // Resetting the flag means a reopened session starts in preview mode instead of
            // treating its first frame as a capture.
            isCapture = 0;
        }
    }

    /**
     * 打开摄像头
     *
     * @param cameraId 镜头朝向（CameraCharacteristics.LENS_FACING）：0前置摄像头，1后置摄像头
     */
    public void openCamera(final int cameraId, CameraResultCallback callback) {
        mCallback = callback;

        // Both branches run the same sequence, either now with the view's current size or later
        // with the size the texture reports; chooseCamera must come first because
        // setupCameraOutputs reads the mCameraCharacteristics it stores.
        if (mView.isAvailable()) {
            imageH = mView.getHeight();
            imageW = mView.getWidth();
            // Short-circuit: outputs are not set up when no camera matched, and both helpers
            // report their own errors through the callback, so this only returns.
            if (!chooseCamera(cameraId) || !setupCameraOutputs()) {
                return;
            }
            try {
                // Opening is asynchronous, and the outcome arrives in mStateCallback on
                // backgroundHandler.
                mCameraManager.openCamera(mCameraId, mStateCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                mCallback.onCameraException(e.getMessage());
                e.printStackTrace();
            }
        } else {
            mView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    imageH = height;
                    imageW = width;
                    if (!chooseCamera(cameraId) || !setupCameraOutputs()) {
                        return;
                    }
                    try {
                        mCameraManager.openCamera(mCameraId, mStateCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        mCallback.onCameraException(e.getMessage());
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        }
    }

    /**
     * 摄像头创建监听
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        // The device is stored before building the session because createCameraPreviewSession
        // reads mCameraDevice.
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            //开启预览
            mCameraDevice = cameraDevice;
            try {
                createCameraPreviewSession();
            } catch (CameraAccessException e) {
                e.printStackTrace();
                mCallback.onCameraException(e.getMessage());
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Clearing the field makes a pending onConfigured report an error instead of starting
            // a request on a dead device.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            mCameraDevice = null;
            // The integer error code from CameraDevice.StateCallback is passed raw inside the
            // message.
            mCallback.onCameraException("相机打开错误：" + error);
        }

        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
            camera.close();
            mCameraDevice = null;
        }
    };

    /**
     * 选择预览尺寸并创建ImageReader
     */
    private boolean setupCameraOutputs() {
        StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            mCallback.onCameraException("该设备 StreamConfigurationMap is null");
            return false;
        }
        Log.e("setupCameraOutputs", imageW + "X" + imageH);
        // The preview size comes from TensorFlowUtil.getBestSize over the texture-compatible
        // output sizes and the view's width and height; the same size is used for the reader and
        // the texture buffer, so both targets get frames of one size.
        mPreviewSize = TensorFlowUtil.getBestSize(map.getOutputSizes(SurfaceTexture.class), imageW, imageH);
        if (mPreviewSize != null) {
            Log.e("setupCameraOutputs", mPreviewSize.getWidth() + "X" + mPreviewSize.getHeight());
        }

        // YUV_420_888 is used when this stream map supports it, and JPEG otherwise; callbacks
        // receive whichever format was chosen.
        if (map.isOutputSupportedFor(ImageFormat.YUV_420_888)) {
            imageFormat = ImageFormat.YUV_420_888;
        } else {
            imageFormat = ImageFormat.JPEG;
        }

        // maxImages is 1, so only one Image can be held at a time; imageListener must close each
        // one before another can be acquired.
        mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(),
                mPreviewSize.getHeight(),
                imageFormat, 1);

        mImageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
        return true;
    }

    /**
     * 选择需要打开的相机
     *
     * @param lensFacing 前置/后置
     */
    private boolean chooseCamera(int lensFacing) {
        // Resetting first prevents an id from an earlier call from being returned when nothing
        // matches now.
        mCameraId = null;
        try {
            mCameraList = mCameraManager.getCameraIdList();//获取当前设备摄像头列表
            if (mCameraList.length <= 0) {
                mCallback.onCameraException("该设备无相机");
                return false;
            }
            //遍历
            for (String id : mCameraList) {
                //获取相机特征
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                //获取前置/后置摄像头
                Integer value = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no LENS_FACING aborts the whole search, even if a later
                // camera would match.
                if (value == null) {
                    mCallback.onCameraException("该设备无选择的相机");
                    return false;
                }
                // lensFacing is autoboxed, so the comparison is by value; there is no break, so
                // when several cameras face the same way, the last one listed is kept.
                if (value.equals(lensFacing)) {
                    mCameraId = id;
                    mCameraCharacteristics = characteristics;
                }
            }
            if (mCameraId == null) {
                mCallback.onCameraException("该设备无选择的相机");
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            mCallback.onCameraException(e.getMessage());
        }
        return mCameraId != null;
    }

    /**
     * 开始预览
     */
    private void createCameraPreviewSession() throws CameraAccessException {
        SurfaceTexture surfaceTexture = mView.getSurfaceTexture();
        // The buffer size is set before wrapping the texture in a Surface, so preview frames have
        // the same size as reader frames.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

        Surface previewSurface = new Surface(surfaceTexture);

        mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        mCaptureRequestBuilder.addTarget(previewSurface);
        // A request may only target surfaces configured in its session, so these two targets must
        // match the list passed to createCaptureSession below.
        mCaptureRequestBuilder.addTarget(mImageReader.getSurface());

        mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()),
                previewStateCallback, backgroundHandler);
    }

    /**
     * 预览的回调
     */

    private CameraCaptureSession.StateCallback previewStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // The device may have been disconnected or closed between createCaptureSession and
            // this callback.
            if (mCameraDevice == null) {
                mCallback.onCameraException("mCameraDevice is null");
                return;
            }
            mCaptureSession = cameraCaptureSession;

            mCaptureRequest = mCaptureRequestBuilder.build();
            //发送请求
            try {
                //添加连续取流
                mCaptureSession.setRepeatingRequest(mCaptureRequest, null, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                mCallback.onCameraException(e.getMessage());
            }

        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            mCallback.onCameraException("CameraCaptureSession is onConfigureFailed");
        }
    };

    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // Moving the flag to 2 before handling the frame ensures that only one frame is
            // reported as the capture; acquireLatestImage skips to the newest queued frame, while
            // preview takes frames in order.
            if (isCapture == 1) {
                isCapture = 2;
                Log.e("capture=====", "isCapture=====");
                Image mImage = imageReader.acquireLatestImage();
                mCallback.onCapture(mImage);
                // The Image is closed as soon as the callback returns, so callbacks must copy any
                // pixel data they need; closing frees the single reader slot for the next frame.
                mImage.close();
            } else {
                Image mImage = imageReader.acquireNextImage();
                mCallback.onPreview(mImage);
                mImage.close();
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // 拍照
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 拍摄照片
     */
    public void capture() {
        // Before onConfigured has stored a session, this does nothing.
        if (mCaptureSession == null) {
            return;
        }
        try {
            //标记下一帧作为拍照结果，并停止连续取流
            isCapture = 1;
            // The flag is set before stopping, so a frame that arrives in between is already taken
            // as the capture; in this class, only a new session's onConfigured starts the
            // repeating request again.
            mCaptureSession.stopRepeating();
            Log.e("capture=====", "capture=====");
        } catch (CameraAccessException e) {
            // On failure the exception is only logged, the callback is not told, and isCapture
            // stays at 1.
            e.printStackTrace();
        }
    }
}
