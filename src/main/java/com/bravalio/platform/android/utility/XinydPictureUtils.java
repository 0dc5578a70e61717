/*
 * Loads images and drawables by name, trying in turn a packaged drawable resource in
 * Constant.resPackageName, a file saved earlier under the app's external Downloads "image" folder
 * or internal files, and a download from the platform URLs. Downloads run on background threads
 * and hand their bitmaps to listeners through Handlers. savePic and downloadPicture write the
 * results so later calls find them locally. Most methods read Constant.activity,
 * Constant.resPackageName, Constant.gameID and the platform URLs, so those must be set first.
 * Further helpers resolve Uri paths, read EXIF rotation, rotate bitmaps and inflate layouts or
 * drawables from XML files outside the APK.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.PaymentMethod;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class XinydPictureUtils {
    public static final String TAG = "XinydPictureUtils";

    /**
     * Returns at once without blocking: a packaged drawable named by the method's img_source if
     * one exists, else a PNG of that name in internal storage. If neither exists, it returns the
     * "loadingpic" placeholder and starts a download that stores the file, so a later call for the
     * same method finds it through openFileInput.
     */
    public static Drawable getDrawableWithPaymentMethod(PaymentMethod paymentMethod){
        FileInputStream fis = null;
        Drawable icon;
        String img = paymentMethod.getImg_source();
        int id = Constant.activity
                .getResources()
                .getIdentifier(img,
                        "drawable",
                        Constant.resPackageName);
        // getIdentifier returns 0 when no drawable of that name is packaged, which is what sends
        // control to the file and network fallbacks.
        if(id == 0 ){
            try{
                fis = Constant.activity.openFileInput(img+".png");
                icon = Drawable.createFromStream(fis, img+".png");
            } catch (FileNotFoundException e) {
                // The download runs on its own thread because network access is not allowed on the
                // main thread; the placeholder is returned without waiting for it to finish.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            // The URL is Constant.platformURL + "assets/img/mobile_img/" + img +
                            // ".png", and the same name is used for the local file, so the next
                            // openFileInput call looks for exactly what was saved.
                            URL url = new URL(Constant.platformURL+ "assets/img/mobile_img/"+ img+".png");
                            downloadPicture(url,img+".png");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                icon = Constant.activity
                        .getResources()
                        .getDrawable(Constant.activity
                                .getResources()
                                .getIdentifier("loadingpic",
                                        "drawable",
                                        Constant.resPackageName));
            }finally {
                // Only closes the stream when openFileInput succeeded; in the
                // FileNotFoundException path fis is still null.
                if(fis != null){
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            icon = Constant.activity
                    .getResources()
                    .getDrawable(id);
        }
        return icon;
    }
    /**
     * Decodes the image at url and writes it as a PNG into the app's private internal files under
     * name, replacing any file already there. Any failure, including a null bitmap when the data
     * is not an image, is caught and only printed.
     */
    public static void downloadPicture(URL url,String name){
        Bitmap bitmap;
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bitmap = BitmapFactory.decodeStream(url.openStream());
            // Re-encodes the decoded bitmap so the stored file is always PNG, whatever format the
            // server sent; PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            fos = Constant.activity.openFileOutput(name,
                    Context.MODE_PRIVATE);
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(fos != null){
                    fos.close();
                }
                baos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Writes dw's bitmap as a PNG to <external Downloads>/image/fileName. dw must be a
     * BitmapDrawable; any other type throws ClassCastException, which the catch below logs and
     * swallows like every other error here.
     */
    public static void savePic(Drawable dw, String fileName) {
        XinydDebug.log(TAG,"准备保存图片到外部存储", 1);
        try {
            BitmapDrawable bd = (BitmapDrawable) dw;
            Bitmap bm = bd.getBitmap();
            File file = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/image/" + fileName);
            XinydDebug.log(TAG,"PATH:"+ Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/image/" ,1);
            BufferedOutputStream bos;
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            // The Downloads folder and its "image" subfolder are created only when external
            // storage is mounted; otherwise the write below goes straight to the path and fails
            // into the catch if the folders are absent.
            if (sdCardExist) {
                File img_file = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                File ad = new File(
                        Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/image");
                if (!img_file.exists()) {
                    img_file.mkdirs();
                }
                if (!ad.exists()) {
                    ad.mkdirs();
                }
                // An existing file is never overwritten, so callers that want fresh content must
                // delete it first, as getPicture does.
                if (file.exists()) {
                    return;
                } else {
                    file.createNewFile();
                }
            }
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            XinydDebug.log(TAG,"准备保存图片到外部存储出错", 1);
            e.printStackTrace();
        }
    }


    /**
     * Delivers the helper image iconName for the current game to the listener, downloading it only
     * when the version saved for it differs from currentVersions. Versions are kept in the
     * "noticeInfo" preferences under the file name, for example "12_banner.png" for gameID 12 and
     * iconName "banner", with -1 meaning never saved.
     */
    public static void getPicture(final Activity activity, final String iconName, final int currentVersions,final XinydUtils.OnLoadImageListener onLoadImageListener){
        // Bound to the main looper, so the listener gets downloaded images on the UI thread even
        // though the fetch runs on a worker thread.
        final Handler handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                try {  //获取信息
                    BitmapDrawable bd = new BitmapDrawable((Bitmap) msg.obj);
                    //传入监听器，做出相应的处理
                    if(onLoadImageListener!=null)
                    onLoadImageListener.onLoadImage(bd,null);
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        };
        final String loadUrl = Constant.platformURLs.get(Constant.platformID)
                +"assets/img/mobile_img/helper/"+Constant.gameID+"/" + iconName +".png";
        final String fileName = (Constant.gameID+"_") + iconName+".png";


        SharedPreferences preferences = activity
                .getSharedPreferences("noticeInfo",Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        int lastNoticVersions = preferences.getInt(fileName, -1);

        try {
            // getDrawable substitutes the "picture_loading" resource when the file is missing or
            // undecodable, so the version match is what normally decides between the cached file
            // and a download.
            Drawable icon = getDrawable(fileName);
            if(lastNoticVersions == currentVersions && icon != null){
             //如果和存储的版本一样，就不需要从网络下载了
                if(icon != null && onLoadImageListener != null){
                    onLoadImageListener.onLoadImage(icon,null);
                }
            }else{
                // Both a first download and a version change take this path, and the listener is
                // called later from the handler, not from this call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            /**
                             * loadUrl是ICON的下载地址
                             */
                            URL imageUrl = new URL(loadUrl);
                            //打开网络连接
                            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                            //创建输入流对象
                            InputStream inputStream = conn.getInputStream();
                            //根据输入流对象创建图片
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                            //启动Handler
                            Message msg = new Message();
                            msg.obj = bitmap;
                            // The bitmap is sent to the UI before saving, so the listener does not
                            // wait for disk I/O.
                            handler.sendMessage(msg);

                            /**
                             * 保存图片,下次获取先从这里找
                             * 但是要考虑到本地是否存在文件
                             */
                            File saved = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                                    + "/image/" + fileName);
                            // Deleting first is required because savePic returns early when the
                            // target file already exists and would otherwise keep the old image.
                            saved.delete();
                            savePic(new BitmapDrawable(bitmap), fileName);
                            // The version is recorded only after the saved file decodes again, so
                            // a failed or partial save leaves the old version stored and the image
                            // is downloaded again next call.
                            if (BitmapFactory.decodeFile(saved.getAbsolutePath()) == null) {
                                return;
                            }
                            editor.putInt(fileName, currentVersions);
                            editor.commit();
                        } catch (IOException e) {
                            e.printStackTrace();
                            XinydDebug.log(TAG,"从网络加载图片失败", 1);
                        }
                    }

                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 这里提供一个通用的获取游戏ICON的方法，不管是从哪里获取到ICON后，都出发onLoadImageListener的回调
     * @param onLoadImageListener
     */
    public static void getGameIcon(final XinydUtils.OnLoadImageListener onLoadImageListener){
        // With no platform chosen there is no base URL in Constant.platformURLs, so the method
        // logs and returns without calling the listener at all.
        if(Constant.platformID == 0){
            XinydDebug.log(TAG,"平台编号不能为空", -1);
        }else {

            // This Handler binds to the calling thread's Looper, so getGameIcon must be called on
            // a thread that has one, usually the main thread.
            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    try {  //获取信息
                        BitmapDrawable bd = new BitmapDrawable((Bitmap) msg.obj);
                        //传入监听器，做出相应的处理
                        onLoadImageListener.onLoadImage(bd,null);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }
            };

            // The icon name is built as gameID + "_icon": for gameID 12 the resource is "12_icon",
            // the saved file "12_icon.png" and the download
            // ".../assets/img/mobile_img/12_icon.png".
            String gameIcon = (Constant.gameID+"_") + "icon";   //用于查找本地图片id
            final String iconName = (Constant.gameID+"_") + "icon" + ".png";     //用于查找本地下载的图片
            Drawable icon = null;
            final String url = Constant.platformURLs.get(Constant.platformID) + "assets/img/mobile_img/" + (Constant.gameID+"_") + "icon" + ".png";
            //这里先加载资源文件中的图片
            int resId =  Constant.activity
                    .getResources()
                    .getIdentifier(gameIcon, "drawable",
                            Constant.resPackageName);
            // The lookup order is packaged resource, then saved file, then network. In the first
            // two cases the listener is called synchronously within this call; in the third it is
            // called later from the handler.
            if(resId==0){
                //资源文件中不存在，从本地下载
                try {
                    // The existence check lower-cases the name the same way getDrawable does, so
                    // both look at the same path.
                    if (new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                            + "/image/" + iconName.toLowerCase(Locale.getDefault())).exists()) {
                        icon = getDrawable(iconName);
                    }
                }catch(Exception e){
                    e.printStackTrace();;
                }
                if(icon != null){
                    onLoadImageListener.onLoadImage(icon,null);
                    XinydDebug.log(TAG,"从本地下载获取到了图片", 1);
                }else {
                    //本地读取不到
                    XinydDebug.log(TAG,"本地获取icon失败", 1);
                    XinydDebug.log(TAG,"从网络加载icon", 1);
                    XinydDebug.log(TAG,"地址："+url, 1);
                    final String loadUrl = url;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                /**
                                 * loadUrl是ICON的下载地址
                                 */
                                URL imageUrl = new URL(loadUrl);
                                //打开网络连接
                                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                                //创建输入流对象
                                InputStream inputStream = conn.getInputStream();
                                //根据输入流对象创建图片
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                                //启动Handler
                                Message msg = new Message();
                                msg.obj = bitmap;
                                handler.sendMessage(msg);

                                /**
                                 * 保存图片,下次获取先从这里找
                                 * 但是要考虑到本地是否存在文件
                                 */
                                String fileName = (Constant.gameID+"_") + "icon.png";
                                // Saved under the same name the local check above looks for, so
                                // the next call is served from the file without a download.
                                savePic(new BitmapDrawable(bitmap), fileName);

                            } catch (IOException e) {
                                e.printStackTrace();
                                XinydDebug.log(TAG,"从网络加载图片失败", 1);
                            }
                        }

                    }).start();

                }



            } else {
                // A drawable packaged in the app always wins over downloaded copies, whatever
                // their version.
                icon = Constant.activity.getResources().getDrawable(resId);
                XinydDebug.log(TAG,"从包中获取到了图片", 1);
                onLoadImageListener.onLoadImage(icon,null);
            }
        }
    }


    /**
     * 加载对应的图片路径
     *
     * @param pic_name
     *            加载对应的图片路径
     * @return 返回
     */
    public static Drawable getDrawable(String pic_name) {
        // Reads from <external Downloads>/image/; getExternalFilesDir already returns an absolute
        // path, and the trailing '/' meets the two-argument overload's rule that folderPath ends
        // with '/'.
        return getDrawable(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/image/",pic_name);
    }

    /**
     * 加载对应的图片路径
     *
     * @param folderPath
     *            文件夹地址，必须以‘/’结尾
     * @param pic_name
     *            加载对应的图片路径
     * @return 返回
     */
    public static Drawable getDrawable(String folderPath, String pic_name) {
        XinydDebug.log(TAG,"try to get drawable", 1);
        Drawable drawable;
        // A null or empty name returns null, which differs from a missing file; that case returns
        // the "picture_loading" placeholder.
        if(pic_name != null && !"".equals(pic_name) ){
            // The name is lower-cased with the default locale before joining, so "Icon.PNG" is
            // looked up as "icon.png"; files must be stored with lower-case names to be found.
            String imageSDCardPath = folderPath+pic_name.toLowerCase(Locale.getDefault());
            XinydDebug.log(TAG,"search PATH:"+imageSDCardPath, 1);
            File file = new File(imageSDCardPath);
            if (!file.exists()) {
                XinydDebug.log(TAG,"file not find!", 1);
                drawable = getDrawableFromResource(Constant.activity, "picture_loading");
            }else{
                Bitmap bmpDefaultPic = BitmapFactory.decodeFile(imageSDCardPath);
                byte[] chunk;
                if (bmpDefaultPic == null) {
                    drawable = getDrawableFromResource(Constant.activity, "picture_loading");
                } else if (bmpDefaultPic == null && bmpDefaultPic
                        .toString().length() <= 3) {
                    drawable = getDrawableFromResource(Constant.activity, "picture_loading");
                } else {
                    // A decoded bitmap carries a nine-patch chunk only when the file holds one; a
                    // valid chunk yields a stretchable NinePatchDrawable with empty padding,
                    // otherwise a plain BitmapDrawable is used.
                    chunk = bmpDefaultPic
                            .getNinePatchChunk();
                    // The chunk status is logged only for names ending in ".9.png", to show
                    // whether such a file really carried nine-patch data.
                    if(pic_name.endsWith(".9.png")) {
                        XinydUtils.logE("name : " + pic_name + " get chunk : "+ (chunk == null ? "null " : "get ") + (NinePatch.isNinePatchChunk(chunk) ? "isNinePatchChunk" : "isNotNinePatchChunk"));
                    }
                    drawable = !NinePatch.isNinePatchChunk(chunk) ?
                            new BitmapDrawable(Constant.activity.getResources(), bmpDefaultPic)
                            : new NinePatchDrawable(Constant.activity.getResources(), bmpDefaultPic, chunk, new Rect(),
                            null);
                }
            }

        }else{
            drawable = null;
        }
        return drawable;
    }

    /**
     * 从byte[]中解析获取bitmap
     *
     * @param data
     * @return Bitmap
     */
    public static Bitmap getBitmapFromByte(byte[] data,BitmapFactory.Options options) {
        // A null array returns null without decoding; a null options object uses the decoder's
        // defaults, and data that is not an image also yields null.
        if (data == null) {
            return null;
        }
        if(options!=null){
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }else{
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }

    /**
     * 通过Uri来获取真实路径
     */
    public static String getRealFilePath(Uri uri) {
        if (null == uri) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = Constant.activity
                    .getContentResolver()
                    .query(uri,
                            new String[] { MediaStore.Images.ImageColumns.DATA },
                            null, null, null);
            // The query may return null or an empty cursor, and the DATA column may be absent;
            // each case leaves data null instead of failing.
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // Closed whether or not a row was read, so the cursor is released on every content
                // path.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 读取照片旋转角度
     *
     * @param path  照片路径
     * @return 角度
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        XinydUtils.logE("拍照图片被旋转的角度：" + degree);
        return degree;
    }

    /**
     * 根据角度旋转图片
     *
     * @param angle 旋转角度
     * @param bitmap 图片
     * @return 返回旋转后的图片
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        //旋转图片 动作   
        Bitmap returnBm = null;
        // postRotate turns about the origin; createBitmap then sizes the result to the rotated
        // bounds, so a 100x50 bitmap at 90 degrees becomes 50x100.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            // 创建新的图片   
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        // On OutOfMemoryError the original bitmap is returned unrotated, so callers always get a
        // usable bitmap back.
        if (returnBm == null) {
            returnBm = bitmap;
        }
        // createBitmap can hand back the source itself, for example when the angle is 0, so the
        // source is recycled only when a new bitmap replaced it; the caller must not use the
        // passed bitmap after a real rotation.
        if (bitmap != returnBm) {
            bitmap.recycle();
        }
        return returnBm;
    }

    public static int getResourceId(Activity activity, String name) {
        // Looks up a view id resource in Constant.resPackageName; an unknown name gives 0.
        return getResourceIdByDefType(activity, name, "id");
    }

    public static int getResourceIdByDefType(Activity activity, String name, String defType) {
        // Searches Constant.resPackageName rather than the activity's own package, so resources
        // are found even when the two package names differ.
        return activity.getResources().getIdentifier(name, defType, Constant.resPackageName);
    }

    /**
     * 根据路径，返回XML布局文件的paser，布局文件路径由一个包路径和包中的文件名构成，包的根路径是资源指定的路径，例如资源的getAssets
     * @param activity
     * @param xmlPath 布局文件所在的文件夹路径，例如：“res/bundle.png”
     * @param xmlName 布局文件在xmlPath下的文件夹中的名字，例如"main.xml"
     * @return
     */
    public static XmlPullParser getXmlPullParser(Activity activity, String xmlPath, String xmlName)   {
        // Returns null on any failure: the hidden method missing, the invoke failing or the XML
        // not opening, and callers treat null as "use the packaged resource".
        XmlResourceParser paser = null;
        try {
            AssetManager asset = activity.getResources().getAssets();
            Class<AssetManager> c = AssetManager.class;
            try {
                // addAssetPath is not public API on AssetManager, so it is reached by reflection;
                // it adds xmlPath as an extra asset source and returns a cookie naming that
                // source.
                Method method = c.getMethod("addAssetPath", String.class);
                try {
                    int cookie = (Integer) method.invoke(asset, xmlPath);
                    // The cookie limits the lookup of xmlName to the source just added, not the
                    // APK's own assets.
                    paser = asset.openXmlResourceParser(cookie, xmlName);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return paser;
    }

    /**
     * 获取xml文件中的布局View
     * @param activity
     * @param xmlPath  存放xml布局文件的路径，比如xyd_banner.png
     * @param xmlName xml文件的名字
     * @return
     */
    public static View getXmlPaserView(Activity activity, String xmlPath, String xmlName) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ".xml" is appended here, so callers pass the bare layout name, which is also the name
        // used for the packaged layout fallback.
        XmlPullParser paser = getXmlPullParser(activity, xmlPath, xmlName + ".xml");
        View view;
        if(paser == null){   //sd卡中的布局不可用时，使用资源文件中的布局
            XinydUtils.logE("解析的是资源文件中的xml文件布局");
            // The fallback inflates the packaged layout resource named xmlName; if none exists the
            // id is 0 and inflation throws.
            view = View.inflate(activity, getResourceIdByDefType(activity, xmlName, "layout"), null);
        }else{
            XinydUtils.logE("解析的是sd卡中的xml文件布局");
            view = inflater.inflate(paser, null);
        }
        return view;
    }

    /**
     * 获取Drawable
     * @param activity
     * @param fileName 传的是图片的名字，假如是png图片那么就要写上".png"的后缀，
     *                 如果使用的是xml布局的shape文件，那么就写后缀为"xml"，shape文件的名字是在xml文件中的"name"字段
     * @return
     */
    public static Drawable createDrawableWithSuffix(Activity activity, String fileName) {
        XinydUtils.logE("fileName: "+fileName);
        // Everything before the first dot names the packaged fallback, so "btn_ok.png" and
        // "btn_ok.9.png" both fall back to the drawable "btn_ok".
        String name = fileName.split("\\.")[0];     //获取文件名，去除后缀
        Drawable dr = null;
        //这里需要获取到sd卡目录中的布局文件
        String filePath = Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
        File folder = new File(filePath);
        if(!folder.exists()){
            XinydUtils.logE("布局文件夹不存在，使用资源文件");
            // When the folder is missing the file below is missing too, so the next branch loads
            // the same packaged drawable again.
            dr = activity.getResources().getDrawable(activity.getResources().getIdentifier(name, "drawable", Constant.resPackageName));
        }
        File file = new File(filePath + fileName);
        if (!file.exists()) {
            XinydUtils.logE("sd卡文件不存在使用资源文件");
            dr = activity.getResources().getDrawable(activity.getResources().getIdentifier(name, "drawable", Constant.resPackageName));
        } else {
            // An existing file is used by its ending: "xml" is parsed as a drawable such as a
            // shape, "png" is decoded by getDrawable; a file with any other ending leaves dr null.
            if(fileName.endsWith("xml")){
                //解析器进行xml文件逻辑
                try {
                    XinydUtils.logE("解析sd卡中的xml文件");
                    // getXmlPullParser is given the Downloads folder as an asset source and
                    // fileName inside it; a null parser or bad XML lands in the catch and falls
                    // back to the packaged drawable.
                    dr = Drawable.createFromXml(activity.getResources(), getXmlPullParser(activity, filePath, fileName));
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydUtils.logE("sd卡xml文件解析失败，使用资源文件");
                    dr = activity.getResources().getDrawable(activity.getResources().getIdentifier(name, "drawable", Constant.resPackageName));
                }
            }else if(fileName.endsWith("png")){
                XinydUtils.logE("使用sd卡中的png文件");
                dr = getDrawable(filePath,  fileName);
            }
        }
        return dr;
    }

    /**
     * 获取状态图，先从sd卡中取得布局文件，不存在就获取资源文件中的布局文件
     * @param activity
     * @param normalImageName 正常状态时，布局文件的名字
     * @param pressedImageName 被点击时，布局文件的名字
     * @return
     */
    public static StateListDrawable getStateListDrawable(Activity activity, String normalImageName, String pressedImageName) {
        // The pressed state must be added first: StateListDrawable picks the first entry whose
        // states match, and the -state_pressed entry would otherwise never let the pressed image
        // show.
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, createDrawableWithSuffix(activity, pressedImageName));
        // The negated attribute means "not pressed", so this drawable shows in every state except
        // pressed.
        sd.addState(new int[]{-android.R.attr.state_pressed}, createDrawableWithSuffix(activity, normalImageName));
        return sd;
    }

    /**
     * 通过名字加载一张图片
     */
    public static Drawable getDrawableFromResource(Activity mActivity, String pic_name) {
        // A null activity returns null; an unknown name gives id 0, for which getDrawable throws
        // Resources.NotFoundException.
        if (mActivity == null) return null;
        return mActivity.getResources().getDrawable(
                mActivity.getResources().getIdentifier(pic_name, "drawable",
                        Constant.resPackageName));
    }

    /**
     * Downloads url on a new thread into an "image" folder under external Downloads when write
     * permission is granted, or under internal files otherwise. The image is saved as a PNG named
     * name only if no such file exists yet.
     */
    private void downloadImageFromURL(final String url, final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /**
                     * url是图片的下载地址
                     */
                    URL imageUrl = new URL(url);
                    //打开网络连接
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    //创建输入流对象
                    InputStream inputStream = conn.getInputStream();

                    String folderName;
                    String filePath;
                    if (XinydUtils.selfPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        folderName = Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/image";
                        filePath = Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                                + "/image/" + name;
                    } else {
                        folderName = Constant.activity.getFilesDir().getAbsolutePath() + "/image";
                        filePath = Constant.activity.getFilesDir().getAbsolutePath()
                                + "/image/" + name;
                    }

                    File images = new File(folderName);
                    if (!images.exists()) {
                        // mkdir creates just the last level, which is enough here because the
                        // parent files directory is returned already created.
                        images.mkdir();
                    }
                    File file = new File(filePath);
                    // An existing file is kept as is and the stream is never decoded, so a stale
                    // image is not refreshed by this method.
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            XinydUtils.logE("create image file failed:" + name);
                        }
                        //创建文件输出流对象，将图片文件写到本地
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        //根据输入流对象创建图片
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        // The image is always written as a PNG, whatever format was downloaded.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }).start();
    }
}
